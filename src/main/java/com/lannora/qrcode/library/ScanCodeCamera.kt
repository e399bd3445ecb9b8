/*
 * Callbacks a scan fragment receives: the bound camera and frame luminance.
 */
package com.lannora.qrcode.library

import androidx.camera.core.Camera

interface ScanCodeCamera {

    fun onCameraChanger(camera: Camera)
    fun onLuminanceChange(luminance: Int)
}
