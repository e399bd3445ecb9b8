/*
 * Shows a torch toggle over the scan view and hides it while frames are bright. onCameraChanger
 * must be called before the toggle is tapped, because the click handler reads the lateinit camera.
 */
package com.lannora.qrcode.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.camera.core.Camera
import androidx.fragment.app.Fragment

class ScanCodeFragment : Fragment(), ScanCodeCamera {
    companion object{
        /**
         * Shared by all instances; only luminance above this hides the toggle, so 25 still shows
         * it.
         */
        var luminance_threshold:Int=25;
    }

    private lateinit var camera: Camera
    private lateinit var flashNight: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_scan_code, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        flashNight = view.findViewById<ImageView>(R.id.flashNight).apply {
            setOnClickListener {
                // Selected state mirrors torch state: tapping sends the opposite state, then flips
                // the view to match.
                camera.cameraControl.enableTorch(!it.isSelected)
                it.isSelected = !it.isSelected
            }
        }
    }

    override fun onCameraChanger(camera: Camera) {
        this.camera = camera
    }

    override fun onLuminanceChange(luminance: Int) {
        // While the torch is on, the toggle stays visible so it can be switched off.
        if(!flashNight.isSelected)
            flashNight.visibility = if (luminance > luminance_threshold) View.GONE else View.VISIBLE

    }
}
