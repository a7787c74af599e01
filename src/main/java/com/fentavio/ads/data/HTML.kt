/*
 * Holds one ad's payload as Gson reads it from the JSON keys markup, click_url, impression_url,
 * custom and format; it is Serializable so it can be passed as an Intent extra.
 */
package com.fentavio.ads.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class HTML : Serializable {
    @SerializedName("markup")
    var markup: String? = null
        private set

    @SerializedName("click_url")
    var clickURL: String? = null
        private set

    @SerializedName("impression_url")
    var impressionURL: String? = null
        private set

    @SerializedName("custom")
    var customEvents: CustomEvents? = null
        private set

    @SerializedName("format")
    var format: String? = null
        private set
}
