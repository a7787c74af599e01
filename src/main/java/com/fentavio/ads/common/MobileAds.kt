package com.fentavio.ads.common

import android.content.Context

object MobileAds {
    /** Sent with every ad request that loadAd makes. */
    var appId: String? = null
        private set

    fun initialize(context: Context, appId: String) {
        this.appId = appId
    }
}
