/*
 * InterstitialAd calls onAdLoaded once an ad's markup has arrived; the default does nothing.
 */
package com.fentavio.ads.common

open class AdListener {
    open fun onAdLoaded() {}
}
