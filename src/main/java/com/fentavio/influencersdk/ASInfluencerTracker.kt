/*
 * Fetches a questionnaire from the server, opens QuestionnaireActivity to show it, and passes the
 * activity's local broadcasts on to the listener. getQuestionnaire creates the broadcast receiver
 * and posts device and app info. A parsed reply goes to onQuestionnaireReady, which registers the
 * receiver through onStart and then starts the activity. Closed and completed broadcasts
 * unregister it through onStop. A completed answer gets the same device and app objects and is
 * posted to the answers endpoint. Request failures and unparseable bodies report onError, and an
 * empty body reports onNoFill.
 */
package com.fentavio.influencersdk

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.fentavio.influencersdk.Utils.Companion.EXTRA_QUESTIONNAIRE
import com.fentavio.influencersdk.Utils.Companion.GET_QUESTIONNAIRE_URL
import com.fentavio.influencersdk.Utils.Companion.POST_ANSWER_URL
import com.fentavio.influencersdk.Utils.Companion.TAG
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class ASInfluencerTracker(context: Context, listener: ASInfluencerTrackerListener, apiToken: String) {
    private val context: Context = context
    private var listener: ASInfluencerTrackerListener? = listener
    private val apiToken: String = apiToken
    /**
     * Assigned only in getQuestionnaire, and onStart and onStop both read it, so getQuestionnaire
     * must run before either of them.
     */
    private lateinit var broadCastReceiver: BroadcastReceiver

    fun getQuestionnaire() {
        Log.d(TAG, "Get Questionnaire")
        broadCastReceiver = object : BroadcastReceiver() {
            override fun onReceive(contxt: Context?, intent: Intent?) {
                // A null intent gives null, and a missing extra gives EVENT_QUESTIONNAIRE_UKNOWN
                // (0); neither matches a branch, so the broadcast is ignored.
                val eventType = intent?.getIntExtra(Utils.EXTRA_EVENT_TYPE, Utils.EVENT_QUESTIONNAIRE_UKNOWN)

                if (eventType == Utils.EVENT_QUESTIONNAIRE_CLOSED) {
                    onQuestionnaireClosed()
                } else if (eventType == Utils.EVENT_QUESTIONNAIRE_COMPLETED) {
                    onQuestionnaireCompleted(intent)
                } else if (eventType == Utils.EVENT_QUESTIONNAIRE_SHOWN) {
                    onQuestionnaireShown()
                } else if (eventType == Utils.EVENT_QUESTIONNAIRE_ERROR) {
                    onQuestionnaireError()
                }
            }
        }

        // The request body takes the form {"device":{"id":…,"os":"android"},"app":{"token":…}}.
        val jsonParams = JsonObject()
        jsonParams.add("device", getDeviceInfo())
        jsonParams.add("app", getAppInfo())

        // Fuel's Result is destructured into a value and an error, and the branch below is chosen
        // by whether the error is non-null.
        Fuel.post(GET_QUESTIONNAIRE_URL).body(jsonParams.toString()).header("Content-Type", "application/json")
                .response { _, _, result ->
                    val (data, error) = result
                    if (error != null) {
                        Log.e(TAG, "Can't get questionnaire -> ", error.exception)
                        // The error body is parsed only so its "error" field can be logged;
                        // runCatching skips a body that is not a JSON object, and onError fires in
                        // every case.
                        if (error.errorData.isNotEmpty()) {
                            val json = runCatching { JsonParser().parse(String(error.errorData)).asJsonObject }.getOrNull()
                            if (json != null && json.has("error")) {
                                Log.e(TAG, "Error: " + json.get("error"))
                            }
                        }
                        listener?.onError()
                    } else {
                        // A successful reply with an empty body means no questionnaire is
                        // available, so it reports onNoFill rather than onError. A body that is
                        // not a JSON object, such as an array, gives null and reports onError.
                        if(data != null && data.isNotEmpty()) {
                            val response = String(data)
                            val json = runCatching { JsonParser().parse(response).asJsonObject }.getOrNull()
                            if (json != null) onQuestionnaireReady(json) else listener?.onError()
                        } else {
                            Log.w(TAG, "Questionnaire not received")
                            listener?.onNoFill()
                        }
                    }
                }
    }

    /**
     * The listener is told first, then the receiver is unregistered, so later broadcasts are not
     * delivered.
     */
    private fun onQuestionnaireClosed() {
        Log.d(TAG, "Questionnaire Closed")
        listener?.onClosed()
        onStop()
    }

    private fun onQuestionnaireCompleted(intent: Intent?) {
        Log.d(TAG, "Questionnaire Completed")

        // This expects the answer extra to hold a JSON object string, as QuestionnaireActivity
        // writes it.
        val answer = intent!!.getStringExtra(Utils.EXTRA_QUESTIONNAIRE_ANSWER)
        val jsonParams = JsonParser().parse(answer).asJsonObject
        // The post runs in the background, so onCompleted fires without waiting for its result.
        sendQuestionnaireAnswer(jsonParams)
        Log.d(TAG, "Questionnaire Completed -> " + jsonParams)

        listener?.onCompleted()
        onStop()
    }

    private fun onQuestionnaireShown() {
        listener?.onShown()
    }

    /**
     * This changes the passed object; JsonObject.add replaces any "device" or "app" key that the
     * page's answer already had. The result is only logged, and the listener is never told of it.
     */
    private fun sendQuestionnaireAnswer(jsonParams: JsonObject) {
        jsonParams.add("device", getDeviceInfo())
        jsonParams.add("app", getAppInfo())

        Fuel.post(POST_ANSWER_URL).body(jsonParams.toString()).header("Content-Type", "application/json")
                .responseString { _, _, result ->
                    result
                            .success { data ->
                                Log.d(TAG, "Sending Questionnaire Answer success :  " + data)
                            }
                    result
                            .failure { error ->
                                Log.d(TAG, "Sending Questionnaire Answer failure :  " + error)
                            }
                }
    }

    private fun getAppInfo() : JsonElement {
        val app = JsonObject()
        app.addProperty("token", apiToken)
        return app
    }

    private fun getDeviceInfo() : JsonElement {
        // ANDROID_ID is read from secure settings and sent as the device "id".
        @SuppressLint("HardwareIds")
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val deviceObject = JsonObject()
        deviceObject.addProperty("id", deviceId)
        deviceObject.addProperty("os", "android")

        return deviceObject
    }

    /**
     * Unlike closed and completed, this leaves the receiver registered.
     */
    private fun onQuestionnaireError() {
        Log.d(TAG, "Questionnaire Error")
        listener?.onError()
    }

    fun showQuestionnaire() {
        Log.d(TAG, "Show Questionnaire")
    }

    private fun onQuestionnaireReady(jsonObject: JsonObject) {
        Log.d(TAG, "Questionnaire Ready")
        // The receiver is registered before the activity starts, so events the activity broadcasts
        // are caught; onReady fires before the activity is launched.
        onStart()
        listener?.onReady()

        val intent = Intent(context, QuestionnaireActivity::class.java)
        // The questionnaire travels as a JSON string extra, which QuestionnaireActivity reads back
        // in onCreate.
        intent.putExtra(EXTRA_QUESTIONNAIRE, jsonObject.toString())
        context.startActivity(intent)
    }

    fun onStart() {
        Log.d(TAG, "Starting Influencer Tracker")
        // Only broadcasts sent on LocalBroadcastManager with INTENT_ACTION_QUESTIONNAIRE reach the
        // receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadCastReceiver, IntentFilter(Utils.INTENT_ACTION_QUESTIONNAIRE))
    }

    fun onStop() {
        Log.d(TAG, "Stoping Influencer Tracker")
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadCastReceiver)
    }
}
