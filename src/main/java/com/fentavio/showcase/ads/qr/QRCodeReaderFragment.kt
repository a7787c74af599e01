/*
 * Lets the user scan a QR code and then loads and shows the ad that the code describes. Tapping
 * the GIF opens ScannerActivity for a result and hides both banner views. onActivityResult passes
 * the scanned text to parseQRText, which Base64-decodes it into a JSON object. showAd then picks a
 * banner, interstitial or rewarded video loader from its "ad_type" and hands it the JSON "url".
 * Bad Base64, bad JSON, and missing or unknown fields end in a toast instead of a crash.
 */
package com.fentavio.showcase.ads.qr

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.fentavio.ads.common.AdListener
import com.fentavio.ads.common.AdRequest
import com.fentavio.ads.common.AdSize
import com.fentavio.ads.interstitial.InterstitialAd
import com.fentavio.ads.reward.RewardedVideoAd
import com.fentavio.ads.reward.RewardedVideoAdListener
import com.fentavio.showcase.R
import kotlinx.android.synthetic.main.fragment_qr_code_reader.*
import org.json.JSONException
import org.json.JSONObject
import java.nio.charset.StandardCharsets

class QRCodeReaderFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_qr_code_reader, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        qr_code_gif.setOnClickListener {
            val intent = Intent(activity, ScannerActivity::class.java)
            // The request code is the one onActivityResult checks for. Hiding both banners clears
            // any earlier banner, so the next result shows only the view it selects.
            startActivityForResult(intent, ScannerActivity.QR_CODE_SCANNER)
            as_banner_view.visibility = View.GONE
            as_banner_medium_view.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled scan or any other request code skips parsing and goes only to super.
        if (requestCode == ScannerActivity.QR_CODE_SCANNER && resultCode == Activity.RESULT_OK) {
            data?.let {
                if (it.hasExtra(ScannerActivity.QR_CODE_TEXT)) {
                    // Here `it` is the extra key, not the intent, so the string is read from the
                    // outer `data`.
                    ScannerActivity.QR_CODE_TEXT.let {
                            parseQRText(data.getStringExtra(it))
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun parseQRText(qrCodeText: String?) {
        // Empty scanned text is ignored with no toast.
        if(qrCodeText?.isNotEmpty()!!){
            try {
                // The QR code carries a Base64-encoded JSON description of the ad
                val json = String(Base64.decode(qrCodeText, Base64.DEFAULT), StandardCharsets.UTF_8)
                this.showAd(JSONObject(json))
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                Toast.makeText(activity, "QR code is not valid", Toast.LENGTH_SHORT).show()
            } catch (e: JSONException) {
                e.printStackTrace()
                Toast.makeText(activity, "QR code is not valid", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showAd(json: JSONObject) {
        // Both keys must be present. For example, {"ad_type":"video"} with no "url" shows "Missing
        // info".
        if(json.has("ad_type") && json.has("url")){
            val adType = json.getString("ad_type")
            val url = json.getString("url")
            // The match is exact and case-sensitive, so "Banner" falls to the else branch.
            when (adType) {
                "interstitial" -> this.showInterstitialAd(url)
                "video" -> this.showVideoAd(url)
                "banner" -> this.showBannerAd(url, json)
                else -> {
                    Toast.makeText(activity, "Ad type is not valid", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            Toast.makeText(activity, "Missing info", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showBannerAd(requestUrl: String, json: JSONObject) {
        // Only width exactly 300 with height exactly 250 selects the medium rectangle. 320x50, or
        // a missing width, falls to the standard banner. A non-numeric width makes getInt throw
        // JSONException, which parseQRText catches as an invalid code.
        if(json.has("width") && json.getInt("width") == 300 && json.has("height") && json.getInt("height") == 250) {
            as_banner_medium_view.visibility = View.VISIBLE
            as_banner_medium_view.setAdUnitId("fentavio-sample-android-banner-ad-id")
            as_banner_medium_view.setAdSize(AdSize.MEDIUM_RECTANGLE)
            as_banner_medium_view.loadShowCaseAd(AdRequest.Builder().build(), requestUrl)
        } else {
            as_banner_view.visibility = View.VISIBLE
            as_banner_view.setAdUnitId("fentavio-sample-android-banner-ad-id")
            as_banner_view.setAdSize(AdSize.BANNER)
            as_banner_view.loadShowCaseAd(AdRequest.Builder().build(), requestUrl)
        }
    }

    private fun showInterstitialAd(requestUrl: String) {
        // A new ad is made for each scan. The listener shows it only once onAdLoaded fires, so
        // nothing appears while it loads.
        val ad = InterstitialAd(activity)
        ad.adUnitId = "fentavio-sample-android-interstitial-ad-id"
        ad.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                ad.show()
            }
        }
        ad.loadShowCaseAd(AdRequest.Builder().build(), requestUrl)
    }

    private fun showVideoAd(requestUrl: String) {
        // Uses the same load-then-show pattern as the interstitial, through the rewarded video
        // listener's loaded callback.
        val ad = RewardedVideoAd(activity)
        ad.setAdUnitId("fentavio-sample-android-rewardbasedvideo-ad-id")
        ad.rewardedVideoAdListener = object : RewardedVideoAdListener() {
            override fun onRewardedVideoAdLoaded() {
                super.onRewardedVideoAdLoaded()
                ad.show()
            }
        }
        ad.loadShowCaseAd(AdRequest.Builder().build(), requestUrl)
    }
}
