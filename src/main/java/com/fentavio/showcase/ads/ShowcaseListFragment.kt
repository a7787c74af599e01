/*
 * Shows a list of ad format demos. Tapping a row either navigates to that demo's screen or
 * requests an influencer questionnaire. The list titles, the navigation choices and the icons are
 * all matched by list position, so the three must stay in the same order.
 */
package com.fentavio.showcase.ads

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fentavio.influencersdk.ASInfluencerTracker
import com.fentavio.influencersdk.ASInfluencerTrackerListener
import com.fentavio.showcase.R
import com.fentavio.showcase.Utils

class ShowcaseListFragment : Fragment() {

    private lateinit var adFormatListAdapter: RecyclerView.Adapter<*>
    private lateinit var adFormatListLayoutManager: LinearLayoutManager
    /**
     * Each index here must line up with the cases in the click handler and in getImageResource.
     * Adding, removing or reordering an entry shifts the action and icon of every row after it.
     */
    private val adFormatList = listOf(
        "Banner 320x50",
        "Banner 300x250",
        "Interstitial",
        "Rewarded Video",
        "With QR Code",
        "Questionnaire")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_showcase_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adFormatListLayoutManager = LinearLayoutManager(context)
        // The adapter reports only the clicked position. Positions 0 to 4 navigate to a demo
        // screen, and position 5 runs the questionnaire request instead. Any other position does
        // nothing.
        adFormatListAdapter = AdFormatListAdapter(adFormatList) { position ->
            when (position) {
                0 -> findNavController().navigate(R.id.action_banner)
                1 -> findNavController().navigate(R.id.action_medium_banner)
                2 -> findNavController().navigate(R.id.action_interstitial)
                3 -> findNavController().navigate(R.id.action_reward_video)
                4 -> findNavController().navigate(R.id.action_qr_code_reader)
                5 -> showInfluencerQuestionnaire()
            }
        }
        // requireView() returns the view just passed in; it throws if called when no view exists.
        val recyclerView: RecyclerView = requireView().findViewById(R.id.list_ad_format_items)
        recyclerView.apply {
            layoutManager = adFormatListLayoutManager
            adapter = adFormatListAdapter
        }
    }

    /**
     * Does nothing when the fragment is not attached to an activity. Otherwise it builds a tracker
     * whose listener only logs each lifecycle event under Utils.TAG.
     */
    fun showInfluencerQuestionnaire() {
        activity?.let {
            val listener = object : ASInfluencerTrackerListener {
                override fun onReady(){
                    Log.d(Utils.TAG, "On Ready")
                }

                override fun onError(){
                    Log.d(Utils.TAG, "On Error")
                }

                override fun onClosed(){
                    Log.d(Utils.TAG, "On Closed")
                }

                override fun onCompleted(){
                    Log.d(Utils.TAG, "On Completed")
                }

                override fun onNoFill(){
                    Log.d(Utils.TAG, "On No Fill")
                }

                override fun onShown() {
                    Log.d(Utils.TAG, "On Shown")
                }
            }
            // The host activity is passed as the context, and the listener receives the results of
            // the questionnaire request.
            val tracker = ASInfluencerTracker(
                it,
                listener,
                "YOUR_INFLUENCER_KEY"
            )
            // The outcome arrives only through the listener callbacks above; this call returns
            // nothing.
            tracker.getQuestionnaire()
        }
    }

    class AdFormatListAdapter(
        private val adFormatList: List<String>,
        private val onAdFormatSelected: (Int) -> Unit
    ) :
        RecyclerView.Adapter<AdFormatListAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.showcase_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val title: TextView = holder.itemView.findViewById(R.id.title_showcase_item)
            title.text = adFormatList[position]
            // The position is captured when the row is bound, so the click handler reports the
            // index that row had at bind time.
            holder.itemView.setOnClickListener { onAdFormatSelected(position) }

            val icon: ImageView = holder.itemView.findViewById(R.id.icon_showcase_item)
            icon.setImageResource(getImageResource(position))
        }

        /**
         * Any position past 5 falls back to the banner icon.
         */
        private fun getImageResource(position: Int): Int {
            return when(position) {
                0 -> R.drawable.ic_banner
                1 -> R.drawable.ic_medium_banner
                2 -> R.drawable.ic_interstitial
                3 -> R.drawable.ic_rewarded
                4 -> R.drawable.ic_qrcode
                5 -> R.drawable.ic_vote
                else -> R.drawable.ic_banner
            }
        }
        /**
         * The row count comes from the list passed in, so it matches the number of titles.
         */
        override fun getItemCount(): Int {
            return adFormatList.size
        }
    }
}
