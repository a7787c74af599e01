/*
 * Tests the Blog tab against the test server's feed. It covers the rows and the detail screen a
 * tap opens, the detail screen's title, author, date and body, and a feed that arrives while the
 * list fragment has no view. The last test wraps Fuel's callback executor to learn when the feed's
 * response has been queued.
 */
package com.fentavio.showcase.blog

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.fentavio.showcase.R
import com.fentavio.showcase.WithStubServer
import com.fentavio.showcase.blogRows
import com.fentavio.showcase.launchMainActivity
import com.fentavio.showcase.openBlogTab
import com.fentavio.showcase.waitFor
import com.github.kittinunf.fuel.core.FuelManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

        // Row 1 is the second post; its intent must carry that post's BlogItem.
        shadowOf(list).performItemClick(1)
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(BlogDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("${server.url}/blog/banners", detail.getParcelableExtra<BlogItem>(BlogDetailActivity.BLOG_DATA)!!.url)
    }

    @Test
    fun blogDetailShowsThePost() {
        // Started first so that PicassoProvider is set up before the detail screen loads its
        // image.
        launchMainActivity()
        val item = BlogItem("${server.url}/blog/post", "A post", "<p>Text</p>", "Text", "", "2021-03-05T10:00:00",
                "${server.url}/images/blog.png", "author")
        val intent = Intent(RuntimeEnvironment.getApplication(), BlogDetailActivity::class.java).putExtra(BlogDetailActivity.BLOG_DATA, item)
        val detail = Robolectric.buildActivity(BlogDetailActivity::class.java, intent).setup().get()
        // The author is shown capitalised after "By", and the ISO date as day, short month and
        // year.
        assertEquals(listOf("A post", "By Author", "5 Mar 2021"),
                listOf(R.id.blog_title, R.id.blog_author, R.id.blog_publish_date).map { detail.findViewById<TextView>(it).text.toString() })
        // Taken as it is, not URL-encoded: the CSS colours' '#' would cut the page there.
        assertTrue("<p>Text</p>" in shadowOf(detail.findViewById<WebView>(R.id.blog_webview)).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun aFeedArrivingWhileTheViewIsGoneIsListedOnceWhenItComesBack() {
        val fragments = launchMainActivity().supportFragmentManager
        val blog = BlogListFragment()
        val toMainThread = FuelManager.instance.callbackExecutor
        val queued = CountDownLatch(1)
        // Forwards each callback to the main thread as before, and counts down once one is queued.
        FuelManager.instance.callbackExecutor = Executor { toMainThread.execute(it); queued.countDown() }
        fragments.beginTransaction().add(android.R.id.content, blog).commitNow() // fetches the feed
        fragments.beginTransaction().detach(blog).commitNow() // the view goes before the feed arrives
        // Restored once the fetch is under way; the latch still has to fire for that fetch.
        FuelManager.instance.callbackExecutor = toMainThread
        assertTrue(queued.await(10, TimeUnit.SECONDS))
        // Runs the feed callback now, while the fragment has no view.
        shadowOf(Looper.getMainLooper()).idle()

        fragments.beginTransaction().attach(blog).commitNow()
        // The feed has two posts, so a count of 2 means they were listed once and not added again
        // on top of the first delivery.
        assertEquals(2, waitFor { blog.view!!.findViewById<ListView>(R.id.blog_list_view).adapter }.count)
    }
}
