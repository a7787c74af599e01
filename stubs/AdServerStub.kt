/*
 * Stand-in for the ads SDK's ad server. GET /ad answers with the JSON the SDK reads into HTML
 * (markup, click_url, impression_url, format, custom): the format is a showcase url's "format"
 * parameter, or the one data/ad-units.json gives the ad unit an app (app_id) asks for; a banner's
 * markup has the requested width and height, the interstitial and video markup is data/player.html.
 * GET /impressions counts the impressions the web player reports.
 */
package com.fentavio.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger

class AdServerStub(private val url: String) {
    val impressions = AtomicInteger()
    private val adUnits = JsonParser.parseString(data("ad-units.json").readText()).asJsonObject

    fun ad(exchange: HttpExchange) {
        val query = exchange.query()
        if (query["format"] == null && query["app_id"].isNullOrEmpty()) {
            return exchange.reply(400, """{"error":"an ad unit's ad needs the app_id"}""")
        }
        val format = query["format"] ?: adUnits[query["ad_unit_id"]]?.asString
                ?: return exchange.reply(404, """{"error":"no ad unit ${query["ad_unit_id"]}"}""")
        val markup = if (format == "banner") {
            val width = query["width"] ?: "320"
            val height = query["height"] ?: "50"
            """<html><body style="margin:0"><a href="$url/"><div style="width:${width}px;height:${height}px;""" +
                    """background:#1565C0;color:#FFF;font:16px sans-serif">Banner ad $width x $height</div></a></body></html>"""
        } else {
            data("player.html").readText().replace("{{VIDEO}}", (format == "video").toString())
        }
        val ad = JsonObject().apply {
            addProperty("markup", markup)
            addProperty("click_url", "$url/")
            addProperty("impression_url", "$url/impressions?format=$format&ad_unit_id=" + URLEncoder.encode(query["ad_unit_id"] ?: "", "UTF-8"))
            addProperty("format", format)
            add("custom", JsonObject())
        }
        exchange.reply(200, ad.toString())
    }

    fun impression(exchange: HttpExchange) {
        impressions.incrementAndGet()
        exchange.reply(204, "")
    }
}
