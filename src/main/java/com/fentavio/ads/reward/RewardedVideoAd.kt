/*
 * Loads a rewarded ad, opens it in the player and turns the player's local broadcasts into
 * RewardedVideoAdListener calls. onLoaded keeps the markup and reports the load. show registers
 * the receiver only if the player was started, and the receiver unregisters itself on the close
 * event.
 */
package com.fentavio.ads.reward

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.fentavio.ads.common.AdRequest
import com.fentavio.ads.common.AdServer
import com.fentavio.ads.data.HTML

class RewardedVideoAd(private val context: Context?) {
    private var adUnitId: String? = null
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    private var html: HTML? = null

    /** Hears VideoWebPlayerActivity's REWARDED_VIDEO_EVENT broadcasts from show() until the ad closes. */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val listener = rewardedVideoAdListener
            // The code picks the callback; a missing extra reads as 0 and, like any other code
            // outside 2 to 6, is ignored.
            when (intent.getIntExtra("REWARDED_VIDEO_EVENT_TYPE", 0)) {
                2 -> listener?.onRewarded()
                3 -> listener?.onRewardedVideoStarted()
                4 -> {
                    // Stops listening once the ad closes; the next show registers the receiver
                    // again.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
                    listener?.onRewardedVideoAdClosed()
                }
                5 -> listener?.onRewardedVideoAdLeftApplication()
                6 -> listener?.onRewardedVideoCompleted()
            }
        }
    }

    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    fun loadAd(request: AdRequest) = AdServer.loadAdUnit(adUnitId, null, ::onLoaded)

    fun loadShowCaseAd(request: AdRequest, url: String) = AdServer.load(url, null, ::onLoaded)

    fun show() {
        if (AdServer.show(context, html, true)) {
            // context cannot be null here, because AdServer.show returns true only for a non-null
            // context and a loaded ad.
            LocalBroadcastManager.getInstance(context!!).registerReceiver(receiver, IntentFilter("REWARDED_VIDEO_EVENT"))
        }
    }

    private fun onLoaded(html: HTML) {
        this.html = html
        rewardedVideoAdListener?.onRewardedVideoAdLoaded()
    }
}
