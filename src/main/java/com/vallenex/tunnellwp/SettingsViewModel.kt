/*
 * Passes the settings screen's reads and writes straight through to the preference repository.
 * Each LiveData is the repository's own object, and each setter assigns a repository property, so
 * observers see a change as soon as the repository publishes it. The one asynchronous path is
 * saveAndApplyUserImage, which copies an image in viewModelScope and raises isLoading while the
 * copy runs.
 */
package com.vallenex.tunnellwp

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.vallenex.tunnellwp.utils.BitmapUtils
import com.vallenex.tunnellwp.utils.Logger
import kotlinx.coroutines.launch

/**
 * The settings as the preference repository holds them, so the wallpaper sees every change.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the process's Application to be App, whose onCreate has already set
     * preferenceRepository.
     */
    private val preferenceRepository = (application as App).preferenceRepository
    private val _isLoading = MutableLiveData(false)

    val shapePosLiveData: LiveData<Int> = preferenceRepository.shapePosLiveData
    val patternUriLiveData: LiveData<Uri?> = preferenceRepository.patternUriLiveData
    val fogColorLiveData: LiveData<Int> = preferenceRepository.fogColorLiveData
    val speedLiveData: LiveData<Float> = preferenceRepository.speedLiveData
    val fovLiveData: LiveData<Float> = preferenceRepository.fovLiveData
    val sensorEnabledLiveData: LiveData<Boolean> = preferenceRepository.sensorEnabledLiveData
    val isLoading: LiveData<Boolean> get() = _isLoading

    fun setShapePos(shapePos: Int) {
        preferenceRepository.shapePos = shapePos
    }

    fun setPatternUri(uri: Uri?) {
        preferenceRepository.patternUri = uri
    }

    fun setFogColor(color: Int) {
        preferenceRepository.fogColor = color
    }

    fun setSpeed(speed: Float) {
        preferenceRepository.speed = speed
    }

    fun setFov(fov: Float) {
        preferenceRepository.fov = fov
    }

    fun setSensorEnabled(enabled: Boolean) {
        preferenceRepository.sensorEnabled = enabled
    }

    /**
     * Copies the picked image into filesDir and makes the copy the pattern. A null uri or a failed
     * copy leaves the pattern as it was.
     */
    fun saveAndApplyUserImage(uri: Uri?) {
        if (uri == null) return
        viewModelScope.launch {
            // viewModelScope runs on the main thread, so value is set directly. isLoading stays
            // true until saveUserImage returns or throws.
            _isLoading.value = true
            try {
                // The pattern is replaced only when saveUserImage returns a uri for the copy.
                BitmapUtils.saveUserImage(getApplication(), uri)?.let { setPatternUri(it) }
            } catch (e: Exception) {
                Logger.e("error saving user image $uri", e)
            } finally {
                // In finally, so the flag clears on success, on a null result and on a caught
                // exception alike.
                _isLoading.value = false
            }
        }
    }
}
