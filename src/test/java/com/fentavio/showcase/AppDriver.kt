package com.fentavio.showcase

import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.fentavio.stubs.StubServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A test class run under Robolectric against its own stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class WithStubServer {
    protected val server = StubServer.start()

    @After
    fun stopServer() = server.stop()
}

/** Starts the app as Android would: the manifest's application, PicassoProvider, then MainActivity. */
fun launchMainActivity(): MainActivity {
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Runs the main looper, where Fuel's callbacks land, until value gives neither null nor false (10 s at most). */
fun <T : Any> waitFor(value: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val result = value()
        if (result != null && result != false) return result
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

val MainActivity.navController: NavController
    get() = (supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment).navController

val MainActivity.adFormatList: RecyclerView get() = findViewById(R.id.list_ad_format_items)

/** Taps a row of the ad-format list once the main looper has settled. */
fun MainActivity.tapRow(position: Int) {
    shadowOf(Looper.getMainLooper()).idle()
    adFormatList.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Selects the Blog tab and waits until its list holds the feed. */
fun MainActivity.openBlogTab(): ListView {
    findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.blogListFragment
    return waitFor { findViewById<ListView>(R.id.blog_list_view)?.takeIf { it.adapter != null } }
}

/** Each blog row's title, date, author and summary as it shows them. */
fun ListView.blogRows() = (0 until childCount).map { row ->
    listOf(R.id.title_text_view, R.id.date_text_view, R.id.author_text_view, R.id.summary_text_view)
            .map { getChildAt(row).findViewById<TextView>(it).text.toString() }
}
