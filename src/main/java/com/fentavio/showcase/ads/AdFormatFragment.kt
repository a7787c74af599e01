/*
 * Loads and shows the ad format named by the "ad_format" argument. Interstitial and video ads are
 * created on the spot and shown from their own load callback, which starts the full-screen player
 * with no further tap. Every other value goes to the layout's banner view, which must have its
 * unit and size set before its loadAd call sends them.
 */
package com.fentavio.showcase.ads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.fentavio.ads.common.AdListener
import com.fentavio.ads.common.AdRequest
import com.fentavio.ads.common.AdSize
import com.fentavio.ads.interstitial.InterstitialAd
import com.fentavio.ads.reward.RewardedVideoAd
import com.fentavio.ads.reward.RewardedVideoAdListener
import com.fentavio.showcase.R
import kotlinx.android.synthetic.main.fragment_ad_format.*

/**
 * The Banner 320x50, Banner 300x250, Interstitial and Rewarded Video screens: the nav graph's
 * "ad_format" argument names the one to load from the ad server and show.
 */
class AdFormatFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_ad_format, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws when the fragment was given no arguments; a missing "ad_format"
        // key reads as null and takes the banner branch.
        when (val adFormat = requireArguments().getString("ad_format")) {
            "interstitial" -> {
                val ad = InterstitialAd(activity)
                ad.adUnitId = "fentavio-sample-android-interstitial-ad-id"
                ad.adListener = object : AdListener() {
                    // show can run from here because InterstitialAd stores the markup just before
                    // it calls onAdLoaded.
                    override fun onAdLoaded() = ad.show()
                }
                ad.loadAd(AdRequest.Builder().build())
            }
            "video" -> {
                val ad = RewardedVideoAd(activity)
                ad.setAdUnitId("fentavio-sample-android-rewardbasedvideo-ad-id")
                ad.rewardedVideoAdListener = object : RewardedVideoAdListener() {
                    override fun onRewardedVideoAdLoaded() = ad.show()
                }
                ad.loadAd(AdRequest.Builder().build())
            }
            else -> {
                as_banner_view.setAdUnitId("fentavio-sample-android-banner-ad-id")
                // Only "medium_banner" gets 300 x 250; "banner" or any other value gets 320 x 50.
                as_banner_view.setAdSize(if (adFormat == "medium_banner") AdSize.MEDIUM_RECTANGLE else AdSize.BANNER)
                as_banner_view.loadAd(AdRequest.Builder().build())
            }
        }
    }
}
