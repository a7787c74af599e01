/*
 * Checks the main screen under Robolectric: the start destination, the six ad-format rows with
 * their icons in order, the two bottom tabs, and that each of the first five rows navigates to its
 * own screen.
 */
package com.fentavio.showcase

import android.os.Looper
import android.widget.ImageView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ShowcaseAppTest : WithStubServer() {
    @Test
    fun startShowsTheAdFormatsAndTheBlogTabOpensTheBlog() {
        val activity = launchMainActivity()
        assertEquals(R.id.showcaseListFragment, activity.navController.currentDestination!!.id)
        val icons = listOf(R.drawable.ic_banner, R.drawable.ic_medium_banner, R.drawable.ic_interstitial,
                R.drawable.ic_rewarded, R.drawable.ic_qrcode, R.drawable.ic_vote)
        assertEquals(icons.size, activity.adFormatList.adapter!!.itemCount)
        icons.forEachIndexed { row, icon ->
            val view = activity.adFormatList.findViewHolderForAdapterPosition(row)!!.itemView
            // createdFromResId tells which drawable resource the row's icon was made from.
            assertEquals(icon, shadowOf(view.findViewById<ImageView>(R.id.icon_showcase_item).drawable).createdFromResId)
        }
        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Tab titles are read from the bottom navigation menu in menu order.
        assertEquals(listOf("Showcase", "Blog"), (0 until tabs.menu.size()).map { tabs.menu.getItem(it).title })

        tabs.selectedItemId = R.id.blogListFragment
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.blogListFragment, activity.navController.currentDestination!!.id)
    }

    @Test
    fun eachAdFormatRowOpensItsScreen() {
        val activity = launchMainActivity()
        listOf(R.id.bannerFragment, R.id.mediumBannerFragment, R.id.interstitialFragment,
                R.id.rewardedVideoFragment, R.id.qrCodeReaderFragment).forEachIndexed { row, destination ->
            activity.tapRow(row)
            assertEquals(destination, activity.navController.currentDestination!!.id)
            // Popping back to the list lets the next row be tapped. The sixth row starts an
            // activity instead of navigating, so it is left out of this list.
            activity.navController.popBackStack()
        }
    }
}
