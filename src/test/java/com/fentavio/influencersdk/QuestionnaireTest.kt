/*
 * Checks the questionnaire flow: a list row opens QuestionnaireActivity, whose page is simulated
 * through its Native JavaScript interface, and each page event must reach the test server and the
 * app's listener, which logs under the ASShowCase tag. The second test drives ASInfluencerTracker
 * directly through no fill, a dead server and a gateway answering with HTML.
 */
package com.fentavio.influencersdk

import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import com.fentavio.showcase.MainActivity
import com.fentavio.showcase.WithStubServer
import com.fentavio.showcase.launchMainActivity
import com.fentavio.showcase.tapRow
import com.fentavio.showcase.waitFor
import com.fentavio.stubs.reply
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class QuestionnaireTest : WithStubServer() {
    /** Taps the Questionnaire row and opens the QuestionnaireActivity it starts. */
    private fun MainActivity.openQuestionnaire(): Pair<QuestionnaireActivity, WebView> {
        tapRow(5)
        // The row starts an activity instead of navigating, so the test waits for the started
        // intent and builds the activity from it.
        val intent = waitFor { shadowOf(this).nextStartedActivity }
        val questionnaire = Robolectric.buildActivity(QuestionnaireActivity::class.java, intent).setup().get()
        return questionnaire to questionnaire.findViewById(R.id.questionnaire_webview)
    }

    private fun WebView.page() = shadowOf(this).getJavascriptInterface("Native") as QuestionnaireActivity.WebAppInterface

    /** What the app's listener in ShowcaseListFragment has logged. */
    private fun heard() = ShadowLog.getLogsForTag("ASShowCase").map { it.msg }

    @Test
    fun questionnaireRowShowsTheQuestionnaireAndItsEventsReachTheListener() {
        val activity = launchMainActivity()
        val (questionnaire, webView) = activity.openQuestionnaire()
        // The page is loaded from the server's root address.
        assertEquals(server.url, shadowOf(webView).lastLoadedUrl)

        webView.page().eventReceived("onready", "{}")
        shadowOf(Looper.getMainLooper()).idle()
        // The reply to onready is a handleNativeMessage('init', ...) call whose argument is Base64
        // of JSON; the test strips the wrapper and decodes the argument.
        val init = shadowOf(webView).lastLoadedUrl.substringAfter("javascript:handleNativeMessage('init', '").removeSuffix("')")
        assertEquals("showcase-survey", JSONObject(String(Base64.decode(init, Base64.DEFAULT))).getString("id"))
        webView.page().eventReceived("onshown", "{}")
        webView.page().eventReceived("oncompleted", """{"questionnaire":"showcase-survey","answers":[{"question":"again","answer":"Yes"}]}""")
        // oncompleted must post the answers to the server, with the app key as the app token, and
        // close the activity.
        val answer = waitFor { server.questionnaires.answers.firstOrNull() }
        assertEquals("Yes", answer.getAsJsonArray("answers")[0].asJsonObject["answer"].asString)
        assertEquals("YOUR_INFLUENCER_KEY", answer.getAsJsonObject("app")["token"].asString)
        assertTrue(questionnaire.isFinishing)
        assertEquals(listOf("On Ready", "On Shown", "On Completed"), heard())

        // A second open from the same MainActivity gets a fresh QuestionnaireActivity; closing it
        // must finish it and log last.
        val (closing, closingView) = activity.openQuestionnaire()
        closingView.page().eventReceived("onclosed", "{}")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(closing.isFinishing)
        assertEquals("On Closed", heard().last())
    }

    @Test
    fun noFillAndApiFailuresReachTheListener() {
        val heard = mutableListOf<String>()
        val listener = object : ASInfluencerTrackerListener {
            override fun onNoFill() { heard += "no fill" }
            override fun onReady() { heard += "ready" }
            override fun onError() { heard += "error" }
            override fun onClosed() {}
            override fun onShown() {}
            override fun onCompleted() {}
        }
        val context = RuntimeEnvironment.getApplication()
        // This key has no questionnaire on the test server, and the tracker must report that as no
        // fill, not as an error.
        ASInfluencerTracker(context, listener, "AN_APP_WITHOUT_QUESTIONNAIRES").getQuestionnaire()
        assertEquals("no fill", waitFor { heard.firstOrNull() })

        // With the server gone the request cannot connect, and that must come out as an error.
        server.stop()
        heard.clear()
        ASInfluencerTracker(context, listener, "YOUR_INFLUENCER_KEY").getQuestionnaire()
        assertEquals("error", waitFor { heard.firstOrNull() })

        // A gateway in front of the API answers with an HTML page.
        for (status in listOf(502, 200)) {
            // Port 0 lets the OS pick a free port, which is read back from gateway.address to
            // build the API address property.
            val gateway = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            gateway.createContext("/") { it.reply(status, "<html><h1>Bad gateway</h1></html>", "text/html") }
            gateway.start()
            System.setProperty("influencersdk.api.url", "http://127.0.0.1:${gateway.address.port}")
            heard.clear()
            ASInfluencerTracker(context, listener, "YOUR_INFLUENCER_KEY").getQuestionnaire()
            // Both the 502 and the 200 with an HTML body must report an error, not no fill or
            // ready.
            assertEquals("error", waitFor { heard.firstOrNull() })
            gateway.stop(0)
        }
    }
}
