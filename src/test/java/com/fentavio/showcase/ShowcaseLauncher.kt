package com.fentavio.showcase

import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test

/**
 * The app's start (README): Robolectric hosts the app against the stand-in servers; this prints
 * the main screen, then the Blog tab once its feed has loaded.
 */
class ShowcaseLauncher : WithStubServer() {
    @Test
    fun start() {
        val activity = launchMainActivity()
        println("== ${activity.supportActionBar?.title} (stand-in servers at ${server.url})")
        val list = activity.adFormatList
        for (i in 0 until list.childCount) println("  [${i}] " + list.getChildAt(i).findViewById<TextView>(R.id.title_showcase_item).text)
        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).menu
        println("Tabs: " + (0 until tabs.size()).joinToString(" | ") { tabs.getItem(it).title })
        println("== Blog")
        for (row in activity.openBlogTab().blogRows()) println("  " + row.joinToString(" | "))
    }
}
