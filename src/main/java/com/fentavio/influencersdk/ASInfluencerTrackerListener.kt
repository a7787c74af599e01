/*
 * Callbacks ASInfluencerTracker invokes as the questionnaire progresses.
 */
package com.fentavio.influencersdk

interface ASInfluencerTrackerListener {
  fun onNoFill()
  fun onReady()
  fun onError()
  fun onClosed()
  fun onShown()
  fun onCompleted()
}
