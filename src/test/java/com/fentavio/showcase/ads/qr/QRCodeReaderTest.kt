/*
 * Tests the QR screen reached from the fifth list row. A scanned code is Base64 of a JSON object
 * whose ad_type picks the format and whose url names the ad to load. Scanning is simulated by
 * answering the scanner activity's start with a result intent, and the last test runs the scanner
 * itself for its camera permission and its result.
 */
package com.fentavio.showcase.ads.qr

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import com.fentavio.ads.banner.BannerView
import com.fentavio.ads.data.HTML
import com.fentavio.ads.reward.VideoWebPlayerActivity
import com.fentavio.showcase.MainActivity
import com.fentavio.showcase.R
import com.fentavio.showcase.WithStubServer
import com.fentavio.showcase.launchMainActivity
import com.fentavio.showcase.tapRow
import com.fentavio.showcase.waitFor
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class QRCodeReaderTest : WithStubServer() {
    /** Opens the QR screen from the ad-format list. */
    private fun openQRScreen() = launchMainActivity().also { it.tapRow(4) }

    /** Taps the scan button and hands the fragment the scanner's result. */
    private fun MainActivity.scan(text: String) {
        findViewById<View>(R.id.qr_code_gif).performClick()
        // Under Robolectric the tap only records the scanner's intent; receiveResult then delivers
        // the chosen text as if the scan had finished.
        val scanner = shadowOf(this).nextStartedActivity
        assertEquals(ScannerActivity::class.java.name, scanner.component!!.className)
        shadowOf(this).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra(ScannerActivity.QR_CODE_TEXT, text))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * NO_WRAP keeps the Base64 on one line, as a single scanned code.
     */
    private fun code(json: String) = Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)

    @Test
    fun scannedBannerLoadsIntoTheViewOfItsSize() {
        val activity = openQRScreen()
        val banner = activity.findViewById<BannerView>(R.id.as_banner_view)
        val medium = activity.findViewById<BannerView>(R.id.as_banner_medium_view)
        // The second round checks that a medium banner also hides the view the first round showed.
        for ((size, shown, hidden) in listOf(Triple("320 x 50", banner, medium), Triple("300 x 250", medium, banner))) {
            // Splitting "320 x 50" on " x " gives the width and height for both the URL and the
            // JSON.
            val (width, height) = size.split(" x ")
            activity.scan(code("""{"ad_type":"banner","url":"${server.url}/ad?format=banner&width=$width&height=$height","width":$width,"height":$height}"""))
            val markup = waitFor { shadowOf(shown).lastLoadDataWithBaseURL?.data }
            assertTrue(markup, "Banner ad $size" in markup)
            assertEquals(listOf(View.VISIBLE, View.GONE), listOf(shown.visibility, hidden.visibility))
        }
    }

    @Test
    fun scannedInterstitialAndVideoOpenThePlayer() {
        val activity = openQRScreen()
        for (adType in listOf("interstitial", "video")) {
            // These codes carry no size; interstitial and video need only the url.
            activity.scan(code("""{"ad_type":"$adType","url":"${server.url}/ad?format=$adType"}"""))
            val player = waitFor { shadowOf(activity).nextStartedActivity }
            assertEquals(VideoWebPlayerActivity::class.java.name, player.component!!.className)
            assertEquals(adType, (player.getSerializableExtra("VIDEO_DATA_OBJECT") as HTML).format)
            assertEquals(adType == "video", player.getBooleanExtra("IS_REWARDED", adType != "video"))
        }
    }

    @Test
    fun invalidCodesAreToasted() {
        val activity = openQRScreen()
        // Covers text that is not Base64, Base64 that is not JSON, a banner with no url, and an ad
        // type the screen does not support.
        for ((text, toast) in listOf(
                "x" to "QR code is not valid",
                code("not json") to "QR code is not valid",
                code("""{"ad_type":"banner"}""") to "Missing info",
                code("""{"ad_type":"native","url":"${server.url}/ad"}""") to "Ad type is not valid")) {
            activity.scan(text)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            // Clearing the toasts makes a case that shows no toast fail, instead of reading the
            // previous case's toast.
            ShadowToast.reset()
        }
    }

    @Test
    fun scannerAsksForTheCameraThenReturnsTheFirstCode() {
        val asking = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        // Without the permission, the scanner must ask for the camera and for nothing else.
        assertEquals(listOf(CAMERA), shadowOf(asking).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(asking.application).grantPermissions(CAMERA)
        // A new scanner is built after the grant, since the first one asked before the permission
        // was granted.
        val controller = Robolectric.buildActivity(ScannerActivity::class.java).setup()
        val scanner = controller.get()
        // Reads the scanner view's mCameraWrapper field; waitFor polls it until it is set.
        val camera = { ReflectionHelpers.getField<Any?>(scanner.findViewById<ViewGroup>(android.R.id.content).getChildAt(0), "mCameraWrapper") }
        waitFor(camera)
        controller.pause().resume() // the user leaves the scanner and comes back
        waitFor(camera)
        // The first decoded code must finish the scanner with RESULT_OK and the text under
        // QR_CODE_TEXT.
        scanner.handleResult(Result("code", null, null, BarcodeFormat.QR_CODE))
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals("code", shadowOf(scanner).resultIntent.getStringExtra(ScannerActivity.QR_CODE_TEXT))
    }
}
