/*
 * Binds three controls to SettingsViewModel. Each control reads its LiveData's current value once,
 * falls back to the Prefs default when there is none, and writes every change back through the
 * view model. The controls do not observe the LiveData afterwards. Both seekbars work in a
 * normalised range and convert at the boundary.
 */
package com.vallenex.tunnellwp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.vallenex.tunnellwp.R
import com.vallenex.tunnellwp.SettingsViewModel
import com.vallenex.tunnellwp.TunnelRenderer
import com.vallenex.tunnellwp.preferences.Prefs
import com.vallenex.tunnellwp.views.DirectionalSeekbar

/**
 * Speed (directional, 0 at the centre), field of view and the sensor switch. Each control starts
 * at the stored value and stores every change.
 */
class OtherFragment : DialogFragment() {
    private val viewModel: SettingsViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_other, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<DirectionalSeekbar>(R.id.speedSeekbar).run {
            // Speed is stored in the units of MAX_TUNNEL_SPEED, so dividing gives the seekbar
            // position and the listener multiplies back. For example, a stored speed of half the
            // maximum shows as 0.5.
            setProgress((viewModel.speedLiveData.value ?: Prefs.DEFAULT_TUNNEL_SPEED) / Prefs.MAX_TUNNEL_SPEED)
            setListener { viewModel.setSpeed(it * Prefs.MAX_TUNNEL_SPEED) }
        }
        view.findViewById<DirectionalSeekbar>(R.id.fovSeekbar).run {
            // map is called here and in the listener with the same two ranges swapped, so the
            // seekbar position and the stored FOV convert into each other. Changing one range
            // without the other would make them disagree.
            setProgress(TunnelRenderer.map(viewModel.fovLiveData.value ?: Prefs.DEFAULT_FOV, Prefs.MIN_FOV, Prefs.MAX_FOV, 0f, 1f))
            setListener { viewModel.setFov(TunnelRenderer.map(it, 0f, 1f, Prefs.MIN_FOV, Prefs.MAX_FOV)) }
        }
        view.findViewById<SwitchCompat>(R.id.sensorSwitch).run {
            isChecked = viewModel.sensorEnabledLiveData.value ?: Prefs.DEFAULT_SENSOR_ENABLED
            setOnCheckedChangeListener { _, checked -> viewModel.setSensorEnabled(checked) }
        }
    }

    companion object {
        fun newInstance() = OtherFragment()
    }
}
