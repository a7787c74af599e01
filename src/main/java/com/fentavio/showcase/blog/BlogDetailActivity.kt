/*
 * Shows one blog entry full screen. onCreate hides the window title and action bar, then sets the
 * layout. It reads a BlogItem from the launching intent and fills the title, author and date
 * views. It loads the header image with Picasso. The entry's content_html goes into a WebView,
 * wrapped in a page with an inline stylesheet. Move events on the WebView are consumed so it does
 * not scroll itself.
 */
package com.fentavio.showcase.blog

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fentavio.showcase.R
import com.fentavio.showcase.Utils
import com.squareup.picasso.Picasso

class BlogDetailActivity : AppCompatActivity() {

    /**
     * Set in onCreate, and reading it before then throws.
     */
    lateinit var blogItem: BlogItem

    companion object {
        /**
         * Extra key under which callers must put the BlogItem parcel.
         */
        const val BLOG_DATA = "BLOG_DATA"
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // This must come before setContentView, because requestWindowFeature fails once content
        // has been added.
        styleActivity()

        setContentView(R.layout.activity_blog_detail)

        // The launching intent is expected to carry a BlogItem under BLOG_DATA, and every view
        // below reads from it.
        blogItem = intent.getParcelableExtra(BlogDetailActivity.BLOG_DATA)

        val blogTitle = findViewById<TextView>(R.id.blog_title)
        blogTitle.text = blogItem.title

        val authorTextView = findViewById<TextView>(R.id.blog_author)
        authorTextView.text = Utils.formatAuthor(blogItem.author)

        val dateTextView = findViewById<TextView>(R.id.blog_publish_date)
        dateTextView.text = Utils.formatDate(blogItem.date_published)

        // Writes the header image URL to the debug log.
        Log.d(Utils.TAG, blogItem.image)

        // Picasso.get() returns one shared instance, so logging stays on for later loads elsewhere
        // in the app too.
        Picasso.get().isLoggingEnabled = true;
        Picasso.get()
                .load(blogItem.image)
                .into(findViewById<ImageView>(R.id.blog_image))

        val blogWebView = findViewById<WebView>(R.id.blog_webview)

        // The bars are hidden because the WebView is not meant to scroll by itself.
        blogWebView.isVerticalScrollBarEnabled = false;
        blogWebView.isHorizontalScrollBarEnabled = false;

        // Swallow move events so the web view does not scroll on its own
        blogWebView.setOnTouchListener(object : View.OnTouchListener {

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // True is returned only for ACTION_MOVE, which consumes drags. Taps and other
                // actions return false and still reach the WebView, so links keep working.
                return event != null && event.action == MotionEvent.ACTION_MOVE
            }

        });

        // Title and content_html are placed into the markup as they are. The stylesheet resets
        // margins, caps images at full width and styles headings, blockquotes and links.
        val html =
                """<!DOCTYPE html>
<html lang="en">
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <style>
        html {
            font-family: sans-serif;
            box-sizing: border-box;
            font-size: 16px;
            color: #414a51;
            background-color: #f1f4f9;
        }
        *, *:before, *:after {
            box-sizing: inherit;
        }
        body, h1, h2, h3, h4, h5, h6, p, ol, ul {
            margin: 0;
            padding: 0;
            font-weight: normal;
        }
        ol, ul {
            list-style: none;
        }
        img {
            max-width: 100%;
            height: auto;
        }

        body {
            padding: 15px;
        }
        article {
            padding: 20px;
            background-color: #fff;
        }
        p {
            font-size: 1.15em;
            line-height: 1.6;
        }
        a {
            color: #237dac;
            outline: none;
            text-decoration: none;
            font-weight: inherit;
        }
        a span {
            word-break: break-all;
        }
        h1 {
            margin-bottom: 15px;
            padding: 15px 0;
            border-bottom: 1px solid whiteSmoke;
            font-size: 32px;
            font-weight: bold;
            line-height: 32px;
        }
        h2, h3, h4 {
            margin: 1em 0 0.25em;
            padding: 0.25em 0;
            font-size: 2em;
            font-style: normal;
            line-height: 1.2;
            text-shadow: none;
            border: none;
        }
        h2 {
            border-bottom: 5px solid #F1F4F9;
        }
        h3 {
            font-size: 1.5em;
        }
        h4 {
            font-size: 1.25em;
        }
        blockquote, q {
            display: block;
            margin: 0.5em 0;
            padding: 1.5em;
            border-left: 10px solid #DDD;
            background: #F8F8F8;
            color: #555;
            font-style: italic;
        }
        blockquote:before,
        blockquote:after,
        q:before, q:after {
            content: '';
        }
        img {
            display: block;
            margin: 1em auto;
        }
    </style>
</head>
<body>
    <article>
        <h1>${blogItem.title}</h1>
        ${blogItem.content_html}
    </article>
</body>
</html>""";

        // The base URL is null, so the page loads as about:blank and relative URLs inside
        // content_html have no site to resolve against.
        blogWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

    }

    /**
     * The safe call skips hiding the bar when there is no support action bar.
     */
    private fun styleActivity() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        supportActionBar?.hide()
    }
}
