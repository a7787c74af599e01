/*
 * Hosts a WebView that loads Utils.API_URL, exposes a JavaScript bridge, and relays the page's
 * events to ASInfluencerTracker as local broadcasts. The page calls eventReceived with a command
 * and a JSON string. On onready, the questionnaire JSON from the intent extra is sent back to the
 * page as an init message. The shown, completed and closed events are rebroadcast with Utils event
 * codes, and completed and closed also finish the activity.
 */
package com.fentavio.influencersdk

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.json.JSONObject

  class QuestionnaireActivity : AppCompatActivity() {

    companion object {
      /**
       * The page reaches the bridge as window.Native, and the command strings must match the
       * page's exactly; dispatchEvent ignores any other string.
       */
      const val JS_INTERFACE_NAME = "Native"
      const val CMD_INIT = "init"
      const val CMD_ONREADY = "onready"
      const val CMD_ONCLOSED = "onclosed"
      const val CMD_ONCOMPLETED = "oncompleted"
      const val CMD_ONSHOWN = "onshown"
    }

    /**
     * Set in onCreate and read when the page sends onready.
     */
    private var questionnaireData: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_questionnaire)

      val webSettings = findViewById<WebView>(R.id.questionnaire_webview).settings
      webSettings.javaScriptEnabled = true
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // Remote debugging of the WebView is on only when the app is built debuggable; the API
        // check is needed because this method exists from KitKat on.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
      }

      findViewById<WebView>(R.id.questionnaire_webview).addJavascriptInterface(WebAppInterface(this), JS_INTERFACE_NAME)
      findViewById<WebView>(R.id.questionnaire_webview).loadUrl(Utils.API_URL)
      questionnaireData = intent.extras!!.getString(Utils.EXTRA_QUESTIONNAIRE)
    }

    private fun sendMessageToWebView(command: String, params: JSONObject? = null) {
      // Base64 output has no quote characters, so the JSON cannot end the single-quoted JS literal
      // early; null params are sent as an empty string.
      val dataInBase64 = Base64.encodeToString((params?.toString() ?: "").toByteArray(), Base64.DEFAULT)
      val jsCall = "javascript:handleNativeMessage('$command', '$dataInBase64')"

      // Bridge methods are called on a background thread, so loadUrl is posted to the WebView's
      // own thread.
      findViewById<WebView>(R.id.questionnaire_webview).post {
        findViewById<WebView>(R.id.questionnaire_webview).loadUrl(jsCall)
      }
    }

    fun dispatchEvent(eventType: String, jsonParams: JsonObject) {
      Log.d(Utils.TAG, "Dispatching Event -> $eventType")

      when(eventType) {
        CMD_ONREADY -> handleOnReadyEvent()
        CMD_ONSHOWN -> handleOnShown()
        CMD_ONCOMPLETED -> handleOnCompletedEvent(jsonParams)
        CMD_ONCLOSED -> handleOnClosedEvent()
      }
    }

    private fun handleOnReadyEvent() {
      // The string is parsed again with org.json because sendMessageToWebView takes a JSONObject.
      val jsonParams = JSONObject(questionnaireData)
      sendMessageToWebView(CMD_INIT, jsonParams)
    }

    private fun handleOnClosedEvent() {
      val intent = Intent(Utils.INTENT_ACTION_QUESTIONNAIRE).apply {
        putExtra(Utils.EXTRA_EVENT_TYPE, Utils.EVENT_QUESTIONNAIRE_CLOSED)
      }
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
      // The activity finishes right after broadcasting, so the page is gone once the tracker
      // learns it closed.
      finish()
    }

    private fun handleOnCompletedEvent(jsonParams: JsonObject) {
      Log.d(Utils.TAG, "handleOnCompletedEvent")
      val intent = Intent(Utils.INTENT_ACTION_QUESTIONNAIRE).apply {
        putExtra(Utils.EXTRA_EVENT_TYPE, Utils.EVENT_QUESTIONNAIRE_COMPLETED)
        // The answer goes as a string extra; the tracker parses it back and posts it to the
        // server.
        putExtra(Utils.EXTRA_QUESTIONNAIRE_ANSWER, jsonParams.toString())
      }
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
      finish()
    }

    /**
     * Shown only notifies the tracker, and the activity stays open.
     */
    private fun handleOnShown() {
      val intent = Intent(Utils.INTENT_ACTION_QUESTIONNAIRE).apply {
        putExtra(Utils.EXTRA_EVENT_TYPE, Utils.EVENT_QUESTIONNAIRE_SHOWN)
      }
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    inner class WebAppInterface(private val mContext: Context) {
      @JavascriptInterface
      fun eventReceived(eventType: String, params: String) {
        Log.d(Utils.TAG, "Event received from player: $eventType params: $params")

        // params must be a JSON object string even for events with no data, such as "{}";
        // otherwise asJsonObject throws.
        val jsonParams = JsonParser().parse(params).asJsonObject

        dispatchEvent(eventType, jsonParams)
      }
    }
  }
