/*
 * Stand-in for the questionnaire API. POST /questionnaires/ with the device and the app's token
 * answers with the questionnaire data/questionnaires.json holds for that token, with an empty body
 * when it holds none (no fill), and with an error JSON when the device or the token is missing.
 * POST /answers keeps each answer in answers. GET / serves data/questionnaire.html, the page
 * QuestionnaireActivity shows.
 */
package com.fentavio.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.CopyOnWriteArrayList

class QuestionnaireApiStub {
    val answers = CopyOnWriteArrayList<JsonObject>()
    private val questionnaires = JsonParser.parseString(data("questionnaires.json").readText()).asJsonObject

    fun questionnaire(exchange: HttpExchange) {
        val body = requestJson(exchange)
        val token = runCatching { body!!.getAsJsonObject("app")["token"].asString }.getOrNull()
        if (token == null || body?.get("device") == null) {
            return exchange.reply(400, """{"error":"device and app token are required"}""")
        }
        exchange.reply(200, questionnaires[token]?.toString() ?: "")
    }

    fun answer(exchange: HttpExchange) {
        val answer = requestJson(exchange) ?: return exchange.reply(400, """{"error":"the answer is not JSON"}""")
        answers.add(answer)
        exchange.reply(201, """{"saved":${answers.size}}""")
    }

    fun page(exchange: HttpExchange) {
        if (exchange.requestURI.path != "/") return exchange.reply(404, """{"error":"not found"}""")
        exchange.reply(200, data("questionnaire.html").readBytes(), "text/html")
    }

    private fun requestJson(exchange: HttpExchange) =
            runCatching { JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject }.getOrNull()
}
