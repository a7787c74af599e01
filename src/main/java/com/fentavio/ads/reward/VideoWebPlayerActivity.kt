/*
 * Shows a video ad in a WebView and links the page to native code in both directions. onCreate
 * loads the ad markup, registers the JavaScript bridge and starts two 5-second timers. Page events
 * arrive through WebAppInterface.eventReceived and pass through dispatchEvent to the handle
 * methods. Those methods start or cancel timers, send commands back with sendMessageToWebView and
 * report progress as local broadcasts through sendEvent. Any timer that fires, a forced ad error
 * or an ad_closed event ends in closeAd, and finish clears every pending timer. The page is
 * expected to report load, then ad_ready, then video_canplay followed by video_playing.
 */
package com.fentavio.ads.reward

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.fentavio.ads.R
import com.fentavio.ads.data.HTML
import com.fentavio.ads.logging.ASLog
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.failure
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.json.JSONObject

class VideoWebPlayerActivity : AppCompatActivity() {
    /**
     * Null when the launching intent has no extras; nothing is loaded then, and the page-load
     * timer closes the ad after PAGE_LOAD_TIMEOUT.
     */
    private var adData: HTML? = null
    private var isRewarded = false
    /**
     * Guards sendRewardedEvent so the reward broadcast goes out at most once per activity, even if
     * the page reports video_skippable repeatedly.
     */
    private var isRewardEventSent = false
    private var isSkippable = false

    lateinit var pageLoadTimeoutRunnable: Runnable
    private lateinit var adReadyTimeoutRunnable: Runnable
    private lateinit var videoPlayTimeoutRunnable: Runnable
    /**
     * Created while the activity is constructed on the main thread, so every timeout runnable runs
     * on the main looper.
     */
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_web_player)
        val extras = intent.extras
        if (extras != null) {
            adData = extras.getSerializable("VIDEO_DATA_OBJECT") as HTML
            // Defaults to false when the extra is absent, which also blocks the reward broadcast.
            isRewarded = extras.getBoolean("IS_REWARDED")
        }

        pageLoadTimeoutRunnable = Runnable {
            ASLog.e("Page not loaded on time, closing the ad ...")
            closeAd()
        }
        adReadyTimeoutRunnable = Runnable {
            ASLog.e("Ad not ready on time, closing the ad ...")
            closeAd()
        }
        videoPlayTimeoutRunnable = Runnable {
            ASLog.e("Video didn't started to play on time, closing the ad ...")
            closeAd()
        }

        // Both timers start at the same moment. The page has 5000 ms to finish loading and 5000 ms
        // from that same start to send ad_ready. Whichever timer is still pending when it fires
        // calls closeAd.
        handler.postDelayed(pageLoadTimeoutRunnable, PAGE_LOAD_TIMEOUT)
        handler.postDelayed(adReadyTimeoutRunnable, AD_READY_TIMEOUT)

        findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClient()

        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                ASLog.d("Page load finished")

                // Only the page-load timer stops here; the ad-ready timer keeps running until the
                // page sends ad_ready.
                handler.removeCallbacks(pageLoadTimeoutRunnable)
                view?.visibility = View.VISIBLE
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Each overload logs only on its own API range, so devices below M are covered by
                // the legacy overload and one error is not logged twice.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    ASLog.e("WebView received error $description")
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    error?.run { ASLog.e("WebView received error ${error.description}") } ?: run {
                        ASLog.e("WebView received error")
                    }
                }
            }

        }

        // Lets the page start playback without a tap, which the video_play command relies on; the
        // check limits this to API 17 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            findViewById<WebView>(R.id.webView).settings.mediaPlaybackRequiresUserGesture = false
        }

        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true

        // The spaces on both sides keep the suffix a separate token that the page can match in its
        // user agent.
        findViewById<WebView>(R.id.webView).settings.userAgentString = (findViewById<WebView>(R.id.webView).settings.userAgentString +
                " $NATIVE_APP_UA_SUFFIX ")

        adData?.run {
            // A fixed base URL lets relative resources in the markup resolve; no history URL is
            // recorded.
            findViewById<WebView>(R.id.webView).loadDataWithBaseURL(
                    "http://adsdk.example",
                    markup,
                    "text/html",
                    "UTF-8", null
            )
        }

        if (DEBUG_MODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Exposes WebAppInterface to the page under JS_INTERFACE_NAME, so the page calls
        // eventReceived(type, paramsJson) on that object to reach dispatchEvent.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(WebAppInterface(this), JS_INTERFACE_NAME)

        // Swallows move gestures so the player page does not scroll
        findViewById<WebView>(R.id.webView).setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any other orientation value, such as undefined, sends nothing to the page.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sendOrientationChange(SCREEN_ORIENTATION_LANDSCAPE)
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            sendOrientationChange(SCREEN_ORIENTATION_PORTRAIT)
        }
    }

    private fun sendOrientationChange(screenOrientation: String) {
        sendMessageToWebView(CMD_ORIENTATION_CHANGED, JSONObject().put("screenOrientation", screenOrientation))
    }

    private fun closeAd() {
        // The broadcast goes out before finish, so receivers learn of the close whether a timer,
        // an error or the page triggered it.
        sendAdClosedEvent()
        finish()
    }

    /**
     * Called from eventReceived, so it runs on the JavaScript bridge thread, not the main thread.
     * Event types without a branch, such as video_timeupdate or video_muted, are ignored.
     */
    fun dispatchEvent(eventType: String, jsonParams: JsonObject) {
        when (eventType) {
            CMD_AD_READY -> {
                handleAdReadyEvent()
            }
            CMD_AD_CLICKED -> {
                handleAdClickedEvent(jsonParams)
            }
            CMD_AD_CLOSED -> {
                handleAdClosedEvent()
            }
            CMD_AD_ERROR -> {
                handleAdError(jsonParams)
            }
            CMD_VIDEO_CAN_PLAY -> {
                handleVideoCanPlayEvent()
            }
            CMD_VIDEO_ENDED -> {
                handleVideoEndedEvent()
            }
            CMD_VIDEO_PLAYING -> {
                handleVideoPlayingEvent()
            }
            CMD_VIDEO_SKIPPABLE -> {
                handleVideoSkippableEvent()
            }
        }
    }

    private fun handleAdReadyEvent() {
        // Cancelling first stops the timer from closing an ad that is already ready; the page then
        // gets ad_init, and the impression is counted at this point rather than on page load.
        handler.removeCallbacks(adReadyTimeoutRunnable)
        initAd()
        sendImpressionEvent()
    }

    private fun handleAdClosedEvent() {
        closeAd()
    }

    private fun handleVideoCanPlayEvent() {
        // Starts a 5000 ms window that only video_playing cancels, then asks the page to play and
        // broadcasts code 3.
        handler.postDelayed(videoPlayTimeoutRunnable, VIDEO_PLAY_TIMEOUT)
        playVideo()
        sendVideoStartedEvent()
    }

    private fun handleVideoPlayingEvent() {
        handler.removeCallbacks(videoPlayTimeoutRunnable)
    }

    private fun handleVideoSkippableEvent() {
        setSkippable()
    }

    private fun handleAdClickedEvent(params: JsonObject) {
        // Opens a browser only when click_url is non-empty and nativeHandles is true. For example,
        // a missing nativeHandles or an empty click_url does nothing here. If no app can open the
        // URL, it only logs, and the left-application broadcast is skipped.
        val url = params.get("click_url")?.asString ?: ""
        val handlesClicks = params.get("nativeHandles")?.asBoolean ?: false
        if (url.isNotEmpty() && handlesClicks) {
            val openBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(openBrowser)
                sendLeftApplicationEvent()
            } catch (e: ActivityNotFoundException) {
                ASLog.e("No app can open the click url $url")
            }
        }
    }

    private fun handleVideoEndedEvent(){
        sendVideoCompletedEvent()
    }

    private fun handleAdError(params: JsonObject){
        // Missing fields fall back to an empty message and no exit, so a bare error is only
        // logged.
        val message = params.get("message")?.asString ?: ""
        val forceToExit = params.get("forceToExit")?.asBoolean ?: false
        ASLog.e("Ad Error message: $message forceToExit: $forceToExit")
        if(forceToExit) closeAd()
    }

    private fun initAd() {
        // Example: for a rewarded ad shown upright, the page receives
        // handleNativeMessage('ad_init', '{"isRewarded":true,"screenOrientation":"PORTRAIT"}').
        sendMessageToWebView(
                CMD_AD_INIT, JSONObject()
                .put("isRewarded", isRewarded)
                .put("screenOrientation", getOrientation())
        )
    }

    private fun playVideo() {
        sendMessageToWebView(CMD_VIDEO_PLAY)
    }

    fun pauseVideo() {
        sendMessageToWebView(CMD_VIDEO_PAUSE)
    }

    private fun skipVideo() {
        sendMessageToWebView(CMD_VIDEO_SKIP)
    }

    private fun muteVideo() {
        sendMessageToWebView(CMD_VIDEO_MUTE)
    }

    private fun unmuteVideo() {
        sendMessageToWebView(CMD_VIDEO_UNMUTE)
    }

    private fun setSkippable() {
        // Becoming skippable is what triggers the reward broadcast; sendRewardedEvent decides
        // whether it is actually sent.
        isSkippable = true
        sendRewardedEvent()
    }

    private fun sendMessageToWebView(command: String, params: JSONObject? = null) {
        // Without params the second argument is an empty string. For example, playVideo produces
        // javascript:handleNativeMessage('video_play', '').
        val jsonParams = params?.run { toString() } ?: ""
        val jsCall = "javascript:handleNativeMessage('$command', '$jsonParams')"
        // Posting to the WebView is needed because callers include the bridge thread, and loadUrl
        // must run on the WebView's own thread.
        findViewById<WebView>(R.id.webView).post {
            findViewById<WebView>(R.id.webView).loadUrl(jsCall)
        }
    }

    private fun sendImpressionEvent() {
        // The GET runs asynchronously and its response is discarded; only a failure is logged.
        // Without an impressionURL, nothing is sent.
        adData?.impressionURL?.let { url ->
            Fuel.get(url).response { _, _, result -> result.failure { ASLog.e("Impression not sent: ${it.message}") } }
        }
    }

    private fun sendRewardedEvent() {
        // Non-rewarded ads never broadcast code 2. Rewarded ads broadcast it once, on the first
        // video_skippable.
        if (isRewarded && !isRewardEventSent) {
            isRewardEventSent = true
            ASLog.d("Sending Rewarded Event")
            sendEvent(2)
        }
    }

    private fun sendVideoStartedEvent() {
        ASLog.d("Sending Video Started Event")
        sendEvent(3)
    }

    private fun sendAdClosedEvent() {
        ASLog.d("Sending Ad Closed Event")
        sendEvent(4)
    }

    private fun sendVideoCompletedEvent() {
        ASLog.d("Sending Video Completed Event")
        sendEvent(6)
    }

    private fun sendLeftApplicationEvent() {
        ASLog.d("Sending Video Completed Event")
        sendEvent(5)
    }

    private fun sendEvent(eventType: Int) {
        // Receivers tell events apart only by the int extra; the sender methods above use codes 2
        // through 6, one each. LocalBroadcastManager delivers only inside this app's process.
        val intent = Intent("REWARDED_VIDEO_EVENT")
        intent.putExtra("REWARDED_VIDEO_EVENT_TYPE", eventType)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Without a call to super, Back does not close the activity; the page decides what happens,
     * for example by replying with ad_closed.
     */
    override fun onBackPressed() {
        sendMessageToWebView(CMD_BACK_BTN_PRESSED)
    }

    override fun finish() {
        // Clearing the timers first stops a pending runnable from calling closeAd again after
        // finishing, which would broadcast a second close.
        clearTimers()
        super.finish()
    }

    private fun clearTimers() {
        handler.removeCallbacks(pageLoadTimeoutRunnable)
        handler.removeCallbacks(adReadyTimeoutRunnable)
        handler.removeCallbacks(videoPlayTimeoutRunnable)
    }

    private fun getOrientation(): String {
        val orientation = resources.configuration.orientation
        // Any configuration value other than portrait or landscape maps to UNKNOWN.
        return if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            SCREEN_ORIENTATION_PORTRAIT
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            SCREEN_ORIENTATION_LANDSCAPE
        } else SCREEN_ORIENTATION_UNKNOWN
    }

    inner class WebAppInterface(private val mContext: Context) {
        @JavascriptInterface
        fun eventReceived(eventType: String, params: String) {
            if(eventType != CMD_VIDEO_TIME_UPDATE) {
                ASLog.d("Event received from player: $eventType params: $params")
            }
            // params must be the text of a JSON object, such as "{}" for an event without data;
            // malformed JSON or a non-object value throws before dispatchEvent is reached.
            val json = JsonParser().parse(params).asJsonObject
            dispatchEvent(eventType, json)
        }
    }

    companion object {
        const val NATIVE_APP_UA_SUFFIX = "ASADSDK"

        const val JS_INTERFACE_NAME = "Native"

        /**
         * All three are delays in milliseconds passed to handler.postDelayed.
         */
        const val PAGE_LOAD_TIMEOUT = 5000L
        const val AD_READY_TIMEOUT = 5000L
        const val VIDEO_PLAY_TIMEOUT = 5000L

        const val SCREEN_ORIENTATION_LANDSCAPE = "LANDSCAPE"
        const val SCREEN_ORIENTATION_PORTRAIT = "PORTRAIT"
        const val SCREEN_ORIENTATION_UNKNOWN = "UNKNOWN"

        //COMMANDS
        const val CMD_AD_READY = "ad_ready"
        /**
         * Strings shared with the page. Values such as ad_init and video_play are sent through
         * sendMessageToWebView, while ad_ready, video_canplay, video_playing and the like arrive
         * through eventReceived.
         */
        const val CMD_AD_CLOSED = "ad_closed"
        const val CMD_AD_CLICKED = "ad_clicked"
        const val CMD_AD_ERROR = "ad_error"
        const val CMD_AD_INIT = "ad_init"
        const val CMD_VIDEO_LOAD_START = "video_loadstart"
        const val CMD_VIDEO_CAN_PLAY = "video_canplay"
        const val CMD_VIDEO_CAN_PLAY_THR = "video_canplaythrough"
        const val CMD_VIDEO_ENDED = "video_ended"
        const val CMD_VIDEO_ERROR = "video_error"
        const val CMD_VIDEO_MUTE = "video_mute"
        const val CMD_VIDEO_MUTED = "video_muted"
        const val CMD_VIDEO_PAUSE = "video_pause"
        const val CMD_VIDEO_PLAY = "video_play"
        const val CMD_VIDEO_PLAYING = "video_playing"
        const val CMD_VIDEO_SKIP = "video_skip"
        const val CMD_VIDEO_SKIPPABLE = "video_skippable"
        const val CMD_VIDEO_SKIPPED = "video_skipped"
        const val CMD_VIDEO_TIME_UPDATE = "video_timeupdate"
        const val CMD_VIDEO_UNMUTE = "video_unmute"
        const val CMD_VIDEO_UNMUTED = "video_unmuted"
        const val CMD_VIDEO_VOLUME_CHANGE = "video_volumechange"
        const val CMD_VIDEO_WAITING = "video_waiting"
        const val CMD_ORIENTATION_CHANGED = "orientation_changed"
        const val CMD_BACK_BTN_PRESSED = "back_btn_pressed"

        //DEBUG MODE
        const val DEBUG_MODE = false
        const val DEBUG_MODE_UA_SUFFIX = "DEBUGMODE"
    }
}
