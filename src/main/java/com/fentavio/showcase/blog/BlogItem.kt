/*
 * Holds one blog entry as strings, and @Parcelize generates its Parcelable code so it can ride in
 * Intent extras.
 */
package com.fentavio.showcase.blog

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class BlogItem(
        val url: String,
        val title: String,
        val content_html: String,
        val content_text: String,
        val summary: String,
        val date_published: String,
        var image: String,
        val author: String
) : Parcelable
