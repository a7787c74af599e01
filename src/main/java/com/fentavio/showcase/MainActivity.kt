/*
 * Sets up the app's single screen. It styles the action bar with a logo and no shadow, inflates
 * the main layout, and connects the bottom navigation bar to the navigation host's controller so
 * that tapping a tab switches between destinations.
 */
package com.fentavio.showcase

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setElevation(0.0f);
        supportActionBar?.setDisplayShowHomeEnabled(true);
        supportActionBar?.setLogo(R.drawable.logo);
        supportActionBar?.setDisplayUseLogoEnabled(true);
        setContentView(R.layout.activity_main)
        val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // The cast throws if the view with id host_fragment is not a NavHostFragment. The lookup
        // comes after setContentView because that call is what inflates the host fragment.
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        bottomNavigation.setupWithNavController(navController)
    }
}
