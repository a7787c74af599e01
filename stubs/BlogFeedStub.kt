/*
 * Stand-in for the blog's JSON feed. GET /feed/json answers with data/feed.json, each item's url
 * and image made absolute on this server; GET /images/NAME serves the image data/NAME.
 */
package com.fentavio.stubs

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange

class BlogFeedStub(private val url: String) {
    fun feed(exchange: HttpExchange) {
        val feed = JsonParser.parseString(data("feed.json").readText()).asJsonObject
        for (item in feed.getAsJsonArray("items").map { it.asJsonObject }) {
            for (key in listOf("url", "image")) item.addProperty(key, url + item[key].asString)
        }
        exchange.reply(200, feed.toString())
    }

    fun image(exchange: HttpExchange) {
        val image = data(exchange.requestURI.path.removePrefix("/images/"))
        if (!image.isFile) return exchange.reply(404, """{"error":"no image"}""")
        exchange.reply(200, image.readBytes(), "image/png")
    }
}
