package com.fentavio.showcase.blog

import android.content.Intent
import android.widget.TextView
import com.fentavio.showcase.R
import com.fentavio.showcase.WithStubServer
import com.fentavio.showcase.blogRows
import com.fentavio.showcase.launchMainActivity
import com.fentavio.showcase.openBlogTab
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class BlogTest : WithStubServer() {
    @Test
    fun blogTabListsTheFeedAndATapOpensThePost() {
        val activity = launchMainActivity()
        val list = activity.openBlogTab()
        assertEquals(listOf(
                listOf("Rewarded video ads", "5 Mar 2021", "By Ada", "How rewarded video works."),
                listOf("Banner sizes", "14 Feb 2021", "By Grace", "320x50 and 300x250 are the two banner sizes.")), list.blogRows())

        shadowOf(list).performItemClick(1)
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(BlogDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("${server.url}/blog/banners", detail.getParcelableExtra<BlogItem>(BlogDetailActivity.BLOG_DATA)!!.url)
    }

    @Test
    fun blogDetailShowsThePost() {
        launchMainActivity()
        val item = BlogItem("${server.url}/blog/post", "A post", "<p>Text</p>", "Text", "", "2021-03-05T10:00:00",
                "${server.url}/images/blog.png", "author")
        val intent = Intent(RuntimeEnvironment.getApplication(), BlogDetailActivity::class.java).putExtra(BlogDetailActivity.BLOG_DATA, item)
        val detail = Robolectric.buildActivity(BlogDetailActivity::class.java, intent).setup().get()
        assertEquals(listOf("A post", "By Author", "5 Mar 2021"),
                listOf(R.id.blog_title, R.id.blog_author, R.id.blog_publish_date).map { detail.findViewById<TextView>(it).text.toString() })
    }
}
