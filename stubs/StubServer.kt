/*
 * Stand-in for the app's servers: one small HTTP server on 127.0.0.1 that serves the ad server
 * (AdServerStub), the questionnaire API (QuestionnaireApiStub) and the blog feed (BlogFeedStub).
 * start() takes a free port and points the app's URL settings at it.
 */
package com.fentavio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class StubServer private constructor(private val server: HttpServer) {
    val url = "http://127.0.0.1:${server.address.port}"
    val ads = AdServerStub(url)
    val questionnaires = QuestionnaireApiStub()
    val feed = BlogFeedStub(url)

    fun stop() = server.stop(0)

    companion object {
        fun start(): StubServer {
            val stub = StubServer(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0))
            stub.server.apply {
                createContext("/ad", stub.ads::ad)
                createContext("/impressions", stub.ads::impression)
                createContext("/questionnaires/", stub.questionnaires::questionnaire)
                createContext("/answers", stub.questionnaires::answer)
                createContext("/", stub.questionnaires::page)
                createContext("/feed/json", stub.feed::feed)
                createContext("/images/", stub.feed::image)
                start()
            }
            System.setProperty("fentavio.ads.server.url", stub.url)
            System.setProperty("influencersdk.api.url", stub.url)
            System.setProperty("showcase.feed.url", "${stub.url}/feed/json")
            return stub
        }
    }
}

/** A data file of the stand-ins, in stubs/data. */
internal fun data(name: String) = File("stubs/data", File(name).name)

internal fun HttpExchange.query(): Map<String, String> = (requestURI.rawQuery ?: "").split("&")
        .filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

internal fun HttpExchange.reply(status: Int, body: String, contentType: String = "application/json") =
        reply(status, body.toByteArray(), contentType)

internal fun HttpExchange.reply(status: Int, body: ByteArray, contentType: String) {
    responseHeaders.add("Content-Type", contentType)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.use { it.write(body) }
}
