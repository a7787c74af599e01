package com.fentavio.ads.common

import android.content.Context
import android.content.Intent

import com.fentavio.ads.data.HTML
import com.fentavio.ads.logging.ASLog
import com.fentavio.ads.reward.VideoWebPlayerActivity
import com.github.kittinunf.fuel.Fuel
import com.google.gson.Gson

/**
 * Loads ads from the ad server, whose address is the setting fentavio.ads.server.url, and opens
 * the full-screen player for the formats that use it.
 */
internal object AdServer {
    val url: String get() = System.getProperty("fentavio.ads.server.url", "http://adsdk.example")

    /** Asks the ad server for an ad of this app's ad unit; a banner also sends its size. */
    fun loadAdUnit(adUnitId: String?, size: AdSize?, onLoaded: (HTML) -> Unit) = load(
            "$url/ad",
            listOf("app_id" to MobileAds.appId, "ad_unit_id" to adUnitId, "width" to size?.width, "height" to size?.height),
            onLoaded
    )

    /** Hands the ad at url on once it has loaded; a load that fails is only logged. */
    fun load(url: String, parameters: List<Pair<String, Any?>>?, onLoaded: (HTML) -> Unit) {
        Fuel.get(url, parameters).responseString { request, _, result ->
            val (data, error) = result
            val html = data?.let { runCatching { Gson().fromJson(it, HTML::class.java) }.getOrNull() }
            if (html != null) onLoaded(html) else ASLog.e("Ad not loaded from ${request.url}: ${error?.message ?: data}")
        }
    }

    /** Opens VideoWebPlayerActivity with a loaded ad; returns whether it did. */
    fun show(context: Context?, html: HTML?, isRewarded: Boolean): Boolean {
        if (context == null || html == null) {
            ASLog.e("Ad not shown: it has not loaded")
            return false
        }
        context.startActivity(Intent(context, VideoWebPlayerActivity::class.java)
                .putExtra("VIDEO_DATA_OBJECT", html)
                .putExtra("IS_REWARDED", isRewarded))
        return true
    }
}
