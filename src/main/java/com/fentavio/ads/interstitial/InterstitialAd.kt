/*
 * Loads a full-screen ad and opens it in the player when show is called. onLoaded stores the
 * markup before calling adListener, so a show from onAdLoaded finds it. A show before any load, or
 * with a null context, only logs an error.
 */
package com.fentavio.ads.interstitial

import android.content.Context

import com.fentavio.ads.common.AdListener
import com.fentavio.ads.common.AdRequest
import com.fentavio.ads.common.AdServer
import com.fentavio.ads.data.HTML

class InterstitialAd(private val context: Context?) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var html: HTML? = null

    fun loadAd(request: AdRequest) = AdServer.loadAdUnit(adUnitId, null, ::onLoaded)

    fun loadShowCaseAd(request: AdRequest, url: String) = AdServer.load(url, null, ::onLoaded)

    fun show() {
        AdServer.show(context, html, false)
    }

    private fun onLoaded(html: HTML) {
        this.html = html
        adListener?.onAdLoaded()
    }
}
