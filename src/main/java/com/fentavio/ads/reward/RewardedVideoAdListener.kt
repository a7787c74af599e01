/*
 * Every callback is a no-op by default, so a subclass overrides only the events it needs.
 */
package com.fentavio.ads.reward

open class RewardedVideoAdListener {
    open fun onRewardedVideoAdLoaded() {}

    open fun onRewarded() {}

    open fun onRewardedVideoStarted() {}

    open fun onRewardedVideoAdClosed() {}

    open fun onRewardedVideoAdLeftApplication() {}

    open fun onRewardedVideoCompleted() {}
}
