/*
 * Holds the constants shared by the tracker and the activity: the log tag, endpoint URLs, the
 * broadcast action, extra keys and integer event codes. API_URL reads a system property on each
 * access and falls back to a default. The two endpoint URLs are getters, so they follow any change
 * to that property.
 */
package com.fentavio.influencersdk

class Utils {
  companion object {
    const val TAG = "ASInfluencerTracker"
    val API_URL get() = System.getProperty("influencersdk.api.url", "http://203.0.113.10")
    const val WEB_URL = "http://203.0.113.10"

    val GET_QUESTIONNAIRE_URL get() = API_URL + "/questionnaires/"
    val POST_ANSWER_URL get() = API_URL + "/answers"
    const val EXTRA_QUESTIONNAIRE = "Questionnaire"
    const val INTENT_ACTION_QUESTIONNAIRE = "QUESTIONNAIRE_INTENT_ACTION"
    const val EXTRA_EVENT_TYPE = "EXTRA_EVENT_TYPE"
    const val EXTRA_QUESTIONNAIRE_ANSWER = "EXTRA_QUESTIONNAIRE_ANSWER"

    const val EVENT_QUESTIONNAIRE_UKNOWN = 0
    const val EVENT_QUESTIONNAIRE_CLOSED = 1
    const val EVENT_QUESTIONNAIRE_COMPLETED = 2
    const val EVENT_QUESTIONNAIRE_ERROR = 3
    const val EVENT_QUESTIONNAIRE_SHOWN = 4
  }
}
