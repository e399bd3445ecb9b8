/*
 * Options for one scan, copied into intent extras by ScanCodeResult; calcLuminance only takes
 * effect when fragmentClass is set.
 */
package com.lannora.qrcode.library

import androidx.fragment.app.Fragment

data class Config @JvmOverloads constructor(
    val scanType: ScanType = ScanType.ALL,
    val vibrate: Boolean = true,
    val cameraSize: Pair<Int, Int>? = 1080 to 1920,
    val fragmentClass: Class<out Fragment>? = null,
    val resultRegex: String? = null,
    val cameraZoom: Boolean = true,
    val cameraFocus: Int = 2,
    val calcLuminance: Boolean = false
)
