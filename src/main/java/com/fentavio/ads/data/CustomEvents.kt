package com.fentavio.ads.data

import java.io.Serializable

/**
 * The ad response's "custom" object; the SDK carries it with the ad and reads none of its fields.
 */
class CustomEvents : Serializable
