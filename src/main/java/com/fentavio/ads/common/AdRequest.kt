/*
 * Built only through Builder, whose build takes no settings.
 */
package com.fentavio.ads.common

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
