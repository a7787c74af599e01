/*
 * Drives the ad SDK end to end against the test server under Robolectric. It covers a rewarded ad
 * from load through the player's page events to its listener, the player's exits on error and
 * timeout, and a failed load. The player's page is simulated by calling its Native JavaScript
 * interface directly, and waitFor runs the main looper until Fuel's callbacks have landed.
 */
package com.fentavio.ads

import android.os.Looper
import android.util.Log
import android.webkit.WebView
import com.fentavio.ads.common.AdListener
import com.fentavio.ads.common.AdRequest
import com.fentavio.ads.interstitial.InterstitialAd
import com.fentavio.ads.reward.RewardedVideoAd
import com.fentavio.ads.reward.RewardedVideoAdListener
import com.fentavio.ads.reward.VideoWebPlayerActivity
import com.fentavio.showcase.WithStubServer
import com.fentavio.showcase.launchMainActivity
import com.fentavio.showcase.waitFor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class AdsSdkTest : WithStubServer() {
    private val context = RuntimeEnvironment.getApplication()

    private fun webView(player: VideoWebPlayerActivity) = player.findViewById<WebView>(R.id.webView)

    /** The page's side of the bridge: what the ad markup calls as Native.eventReceived. */
    private fun page(player: VideoWebPlayerActivity) =
            shadowOf(webView(player)).getJavascriptInterface("Native") as VideoWebPlayerActivity.WebAppInterface

    @Test
    fun rewardedVideoEventsReachItsListener() {
        val heard = mutableListOf<String>()
        val activity = launchMainActivity()
        val ad = RewardedVideoAd(activity)
        ad.rewardedVideoAdListener = object : RewardedVideoAdListener() {
            override fun onRewardedVideoAdLoaded() { heard += "loaded" }
            override fun onRewarded() { heard += "rewarded" }
            override fun onRewardedVideoAdClosed() { heard += "closed" }
        }
        ad.loadShowCaseAd(AdRequest.Builder().build(), "${server.url}/ad?format=video")
        waitFor { "loaded" in heard }
        ad.show()
        // Under Robolectric, show only records the started intent, so the player is built from
        // that intent by hand.
        val player = Robolectric.buildActivity(VideoWebPlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()

        page(player).eventReceived("ad_ready", "{}")
        // ad_ready must make the player report one impression to the server and send ad_init back
        // to the page with isRewarded true.
        waitFor { server.ads.impressions.get() == 1 }
        assertTrue(shadowOf(webView(player)).lastLoadedUrl.startsWith("javascript:handleNativeMessage('ad_init', '{\"isRewarded\":true"))
        page(player).eventReceived("video_skippable", "{}")
        // The list asserted below holds a single "rewarded", so the second event must not call
        // onRewarded again.
        page(player).eventReceived("video_skippable", "{}")
        // With activity checking on, starting an intent that nothing resolves throws, so the click
        // below tests a click URL that no app handles.
        shadowOf(context).checkActivities(true)
        page(player).eventReceived("ad_clicked", """{"click_url":"no-such-app://offer","nativeHandles":true}""")
        page(player).eventReceived("ad_closed", "{}")
        // Runs what the close event posted to the main looper before the listener's record is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("loaded", "rewarded", "closed"), heard)
        assertTrue(player.isFinishing)
    }

    @Test
    fun adErrorsAndTimeoutsCloseThePlayer() {
        val player = Robolectric.buildActivity(VideoWebPlayerActivity::class.java).setup().get()
        // An error without forceToExit leaves the player open; with forceToExit the player
        // finishes.
        page(player).eventReceived("ad_error", """{"message":"stalled","forceToExit":false}""")
        assertFalse(player.isFinishing)
        page(player).eventReceived("ad_error", """{"message":"broken","forceToExit":true}""")
        assertTrue(player.isFinishing)

        // A player whose page never reports ready finishes after PAGE_LOAD_TIMEOUT ms of looper
        // time.
        val waiting = Robolectric.buildActivity(VideoWebPlayerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VideoWebPlayerActivity.PAGE_LOAD_TIMEOUT))
        assertTrue(waiting.isFinishing)
    }

    @Test
    fun failedLoadIsLoggedAndNotReported() {
        val ad = InterstitialAd(context)
        ad.adUnitId = "unknown-ad-unit"
        var loaded = false
        ad.adListener = object : AdListener() {
            override fun onAdLoaded() { loaded = true }
        }
        ad.loadAd(AdRequest.Builder().build())
        // The log line holds the unit id because AdServer puts the request URL, with its query
        // parameters, in the message.
        waitFor { ShadowLog.getLogsForTag("ASAdSDK").any { it.type == Log.ERROR && "unknown-ad-unit" in it.msg } }
        assertFalse(loaded)
    }
}
