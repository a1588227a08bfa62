/*
 * Wraps one SharedPreferences file as typed properties and mirrors six of them into LiveData for
 * observers. Each getter reads straight from storage with a default, and each setter writes
 * asynchronously with apply(). When a key changes, the registered listener re-reads the matching
 * property and posts it to its LiveData. setupRequired is stored but has no LiveData. One instance
 * per process is built lazily from the application context, in a file named after the package.
 */
package com.vallenex.tunnellwp.repository

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.vallenex.tunnellwp.preferences.Prefs
import com.vallenex.tunnellwp.utils.Logger

class PreferenceRepository private constructor(private val sharedPreferences: SharedPreferences) {

    /**
     * Seeded by calling the getters during construction. This works because the getters have no
     * backing fields and only read sharedPreferences, which the primary constructor sets before
     * these initializers run.
     */
    private val _shapePosLiveData = MutableLiveData(shapePos)
    private val _patternUriLiveData = MutableLiveData(patternUri)
    private val _fogColorLiveData = MutableLiveData(fogColor)
    private val _speedLiveData = MutableLiveData(speed)
    private val _fovLiveData = MutableLiveData(fov)
    private val _sensorEnabledLiveData = MutableLiveData(sensorEnabled)

    var shapePos: Int
        get() = sharedPreferences.getInt(PREF_SHAPE, PREF_SHAPE_DEFAULT_VAL)
        set(value) = sharedPreferences.edit().putInt(PREF_SHAPE, value).apply()

    val shapePosLiveData: LiveData<Int>
        get() = _shapePosLiveData

    /**
     * Parses the stored string as a Uri. If nothing is stored, it falls back to the wood spiral
     * asset Uri from Prefs.
     */
    var patternUri: Uri?
        get() = sharedPreferences.getString(PREF_PATTERN, Prefs.PREF_PATTERN_DEFAULT_VAL.toString())
            ?.let { Uri.parse(it) }
        set(value) {
            Logger.d("preference patternUri changed $value")
            // A null value is ignored rather than removing the key, so once a pattern is stored it
            // can be replaced but not cleared.
            if (value != null) {
                sharedPreferences.edit().putString(PREF_PATTERN, value.toString()).apply()
            }
        }

    val patternUriLiveData: LiveData<Uri?>
        get() = _patternUriLiveData

    var fogColor: Int
        get() = sharedPreferences.getInt(PREF_FOG_COLOR, PREF_FOG_COLOR_DEFAULT_VAL)
        set(value) = sharedPreferences.edit().putInt(PREF_FOG_COLOR, value).apply()

    val fogColorLiveData: LiveData<Int>
        get() = _fogColorLiveData

    var speed: Float
        get() = sharedPreferences.getFloat(PREF_SPEED, PREF_SPEED_DEFAULT_VAL)
        set(value) = sharedPreferences.edit().putFloat(PREF_SPEED, value).apply()

    val speedLiveData: LiveData<Float>
        get() = _speedLiveData

    var fov: Float
        get() = sharedPreferences.getFloat(PREF_FOV, PREF_FOV_DEFAULT_VAL)
        set(value) = sharedPreferences.edit().putFloat(PREF_FOV, value).apply()

    val fovLiveData: LiveData<Float>
        get() = _fovLiveData

    var sensorEnabled: Boolean
        get() = sharedPreferences.getBoolean(PREF_SENSOR_ENABLED, PREF_SENSOR_ENABLED_DEFAULT_VAL)
        set(value) = sharedPreferences.edit().putBoolean(PREF_SENSOR_ENABLED, value).apply()

    val sensorEnabledLiveData: LiveData<Boolean>
        get() = _sensorEnabledLiveData

    /**
     * Reads true until something writes false. No LiveData and no listener branch exist for this
     * key, so callers must read the property again to see changes.
     */
    var setupRequired: Boolean
        get() = sharedPreferences.getBoolean(PREF_SETUP_REQUIRED, true)
        set(value) = sharedPreferences.edit().putBoolean(PREF_SETUP_REQUIRED, value).apply()

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and a
     * lambda passed inline could be collected.
     */
    private val preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        Logger.d("preference $key changed")
        // Keys not listed, such as PREF_SETUP_REQUIRED, fall through and post nothing.
        when(key){
            // Posts the freshly read stored value, so any write to this file through any editor is
            // reported. postValue delivers it to observers on the main thread even when called off
            // it.
            PREF_SHAPE -> _shapePosLiveData.postValue(shapePos)
            PREF_SPEED -> _speedLiveData.postValue(speed)
            PREF_FOV -> _fovLiveData.postValue(fov)
            PREF_FOG_COLOR -> _fogColorLiveData.postValue(fogColor)
            PREF_SENSOR_ENABLED -> _sensorEnabledLiveData.postValue(sensorEnabled)
            PREF_PATTERN -> _patternUriLiveData.postValue(patternUri)
        }
    }

    // registered last, once the listener and the live data exist
    init {
        sharedPreferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    companion object{
        private const val PREF_SHAPE = "pref_shape"
        private const val PREF_PATTERN = "pref_pattern"
        private const val PREF_FOG_COLOR = "pref_fog_color"
        private const val PREF_FOV = "pref_fov"
        private const val PREF_SPEED = "pref_speed"
        private const val PREF_SENSOR_ENABLED = "pref_sensor_enabled"
        private const val PREF_SETUP_REQUIRED = "pref_setup_required2"

        /**
         * Taken from Prefs so a fresh install reads the same values that Prefs() is constructed
         * with.
         */
        private const val PREF_FOV_DEFAULT_VAL = Prefs.DEFAULT_FOV
        private const val PREF_FOG_COLOR_DEFAULT_VAL = Prefs.DEFAULT_FOG_COLOR
        private const val PREF_SPEED_DEFAULT_VAL = Prefs.DEFAULT_TUNNEL_SPEED
        private const val PREF_SENSOR_ENABLED_DEFAULT_VAL = Prefs.DEFAULT_SENSOR_ENABLED
        private const val PREF_SHAPE_DEFAULT_VAL = Prefs.DEFAULT_SHAPE_INDEX


        @Volatile private var INSTANCE: PreferenceRepository? = null

        fun getInstance(context: Context): PreferenceRepository{
            // Double-checked locking: the outer read returns an existing instance without locking,
            // and the inner check stops two racing callers from each building one.
            return INSTANCE ?: synchronized(this){
                // Using the application context keeps the process-wide singleton from holding an
                // Activity or Service.
                val applicationContext = context.applicationContext
                INSTANCE ?: PreferenceRepository(
                    applicationContext.getSharedPreferences(applicationContext.packageName, Context.MODE_PRIVATE)
                ).also { INSTANCE = it }
            }
        }
    }
}
