/*
 * Shows an ad's markup in a WebView, loaded with the ad server's address as base URL so that
 * relative paths in the markup resolve against that server. setAdUnitId and setAdSize must come
 * before loadAd, which reads both fields for its request; setAdSize also resizes the view.
 */
package com.fentavio.ads.banner

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

import com.fentavio.ads.common.AdRequest
import com.fentavio.ads.common.AdServer
import com.fentavio.ads.common.AdSize
import com.fentavio.ads.data.HTML

/**
 * A banner ad: a WebView of the ad size that shows the loaded ad's markup.
 */
class BannerView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    private var adUnitId: String? = null
    private var adSize: AdSize? = null

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
        // Converts dp to pixels and truncates: BANNER at density 2.625 gives 840 x 131.
        val density = resources.displayMetrics.density
        layoutParams = layoutParams.apply {
            width = (adSize.width * density).toInt()
            height = (adSize.height * density).toInt()
        }
    }

    fun loadAd(request: AdRequest) = AdServer.loadAdUnit(adUnitId, adSize, ::showAd)

    fun loadShowCaseAd(request: AdRequest, url: String) = AdServer.load(url, null, ::showAd)

    private fun showAd(html: HTML) = loadDataWithBaseURL(AdServer.url, html.markup, "text/html", "UTF-8", null)
}
