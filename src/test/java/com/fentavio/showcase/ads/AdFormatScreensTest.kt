/*
 * Opens each ad-format screen from the list and checks what its ad does. Banner rows must render
 * the server's markup at the chosen size, and the interstitial and rewarded rows must start the
 * player with the loaded ad.
 */
package com.fentavio.showcase.ads

import com.fentavio.ads.banner.BannerView
import com.fentavio.ads.data.HTML
import com.fentavio.ads.reward.VideoWebPlayerActivity
import com.fentavio.showcase.R
import com.fentavio.showcase.WithStubServer
import com.fentavio.showcase.launchMainActivity
import com.fentavio.showcase.navController
import com.fentavio.showcase.tapRow
import com.fentavio.showcase.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AdFormatScreensTest : WithStubServer() {
    @Test
    fun bannerScreensShowTheirBannerAtItsSize() {
        val activity = launchMainActivity()
        val density = activity.resources.displayMetrics.density
        for ((row, size) in listOf(0 to listOf(320, 50), 1 to listOf(300, 250))) {
            activity.tapRow(row)
            val banner = activity.findViewById<BannerView>(R.id.as_banner_view)
            // Runs the main looper until the banner's WebView has been given markup.
            val markup = waitFor { shadowOf(banner).lastLoadDataWithBaseURL?.data }
            assertTrue(markup, "Banner ad ${size[0]} x ${size[1]}" in markup)
            // Expected pixels follow BannerView.setAdSize, which takes dp times density and
            // truncates: 300 x 250 at density 1.5 gives 450 x 375.
            assertEquals(size.map { (it * density).toInt() }, listOf(banner.layoutParams.width, banner.layoutParams.height))
            activity.navController.popBackStack()
        }
    }

    @Test
    fun interstitialAndRewardedScreensShowTheLoadedAdInThePlayer() {
        val activity = launchMainActivity()
        for ((row, format) in listOf(2 to "interstitial", 3 to "video")) {
            activity.tapRow(row)
            val player = waitFor { shadowOf(activity).nextStartedActivity }
            assertEquals(VideoWebPlayerActivity::class.java.name, player.component!!.className)
            assertEquals(format, (player.getSerializableExtra("VIDEO_DATA_OBJECT") as HTML).format)
            // The default is the opposite of the expected value, so a missing IS_REWARDED extra
            // fails the check.
            assertEquals(format == "video", player.getBooleanExtra("IS_REWARDED", format != "video"))
            activity.navController.popBackStack()
        }
    }
}
