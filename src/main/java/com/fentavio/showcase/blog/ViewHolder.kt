/*
 * Holds one list row's author, image, title, summary and date views; each must be assigned before
 * being read.
 */
package com.fentavio.showcase.blog

import android.widget.ImageView
import android.widget.TextView

internal class ViewHolder {
    lateinit var authorTextView: TextView
    lateinit var imageView: ImageView
    lateinit var titleTextView: TextView
    lateinit var summaryTextView: TextView
    lateinit var dateTextView: TextView
}
