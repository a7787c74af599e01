/*
 * Holds shared display helpers: a log tag, date and author formatting, and a feed address that is
 * read from a system property each time it is accessed.
 */
package com.fentavio.showcase

import android.os.Build

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class Utils {
    companion object {

        const val TAG = "ASShowCase"

        fun formatDate(dateStr: String): String {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val date = LocalDateTime.parse(dateStr, DateTimeFormatter.ISO_DATE_TIME)
                // For example, "2021-03-05T10:00:00" becomes "5 Mar 2021".
                date.format(DateTimeFormatter.ofPattern("d MMM uuuu", Locale.ENGLISH))
            } else {
                // Older platforms lack java.time, so this keeps only the first ten characters.
                // Input shorter than ten characters throws.
                dateStr.substring(0..9)
            }
        }

        fun formatAuthor(author: String): String {
            return "By ${author.capitalize()}"
        }


        val FEED_URL get() = System.getProperty("showcase.feed.url", "https://fentavio.com/feed/json")

    }
}
