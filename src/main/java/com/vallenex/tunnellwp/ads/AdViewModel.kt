/*
 * Loads native ads and keeps only the newest one in currentNativeAdLiveData. Each new ad destroys
 * the one it replaces, and onCleared destroys the last, so the view model holds one ad at a time.
 * A failed load only logs and leaves the current ad in place.
 */
package com.vallenex.tunnellwp.ads

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.vallenex.tunnellwp.SettingsActivity
import com.vallenex.tunnellwp.utils.Logger

/**
 * Holds the native ad that PopupAdFragment shows.
 */
class AdViewModel(application: Application) : AndroidViewModel(application) {
    private val _currentNativeAdLiveData = MutableLiveData<NativeAd?>()
    val currentNativeAdLiveData: LiveData<NativeAd?> get() = _currentNativeAdLiveData

    fun refreshNativeAd() {
        AdLoader.Builder(getApplication(), NATIVE_AD_UNIT_ID)
            .forNativeAd { ad ->
                _currentNativeAdLiveData.value?.destroy()
                _currentNativeAdLiveData.value = ad
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Logger.e("native ad failed to load: ${error.message}")
                }
            })
            .build()
            .loadAd(SettingsActivity.buildAdRequest())
    }

    override fun onCleared() {
        // The held ad is released along with the view model.
        _currentNativeAdLiveData.value?.destroy()
        super.onCleared()
    }

    companion object {
        private const val NATIVE_AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110"
    }
}
