/*
 * Ad size in dp; BannerView multiplies it by density to get pixels.
 */
package com.fentavio.ads.common

class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
