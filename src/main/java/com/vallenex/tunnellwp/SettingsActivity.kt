/*
 * Hosts the settings screen and keeps at most one loaded interstitial ad. onCreate adds
 * SettingsFragment and starts a load, and the load callback stores the ad. showInterstitialAd
 * hands the stored ad out once and starts the next load. The field is set only by the callback and
 * cleared on show, so an ad that has been shown is never shown again.
 */
package com.vallenex.tunnellwp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.vallenex.tunnellwp.fragments.SettingsFragment
import com.vallenex.tunnellwp.utils.Logger

class SettingsActivity : AppCompatActivity() {
    private var interstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // SettingsFragment, and replacing it would build a new one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
        loadInterstitialAd()
    }

    private fun loadInterstitialAd() {
        InterstitialAd.load(this, INTERSTITIAL_AD_UNIT_ID, buildAdRequest(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    this@SettingsActivity.interstitialAd = interstitialAd
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Logger.e("interstitial ad failed to load: ${error.message}")
                }
            })
    }

    /**
     * Shows the loaded interstitial, if there is one, and starts loading the next.
     */
    fun showInterstitialAd(): Boolean {
        val ad = interstitialAd ?: return false
        // Cleared before show, so a second call before the next load finishes returns false.
        interstitialAd = null
        ad.show(this)
        loadInterstitialAd()
        return true
    }

    companion object {
        private const val INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"

        fun buildAdRequest(): AdRequest = AdRequest.Builder().build()
    }
}
