package com.fentavio.showcase

import android.app.Application

import com.fentavio.ads.common.MobileAds

class FentaVioApplication : Application() {

    /**
     * Application onCreate runs before any activity, so the ads SDK is initialized before any ad
     * screen opens.
     */
    override fun onCreate() {
        super.onCreate()
        /*
        * Initialize the App Samurai mobile ads SDK with an application ID.
        */
        MobileAds.initialize(this, "YOUR_APP_ID")
    }
}
