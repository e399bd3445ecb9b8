/*
 * Activity result contract that starts ScanCodeActivity with a Config unpacked into extras and
 * returns the scanned text. A null Config falls back to defaults, and a cancelled or missing
 * result yields an empty string, the same as a blank scan.
 */
package com.lannora.qrcode.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

class ScanCodeResult : ActivityResultContract<Config?, String>() {
    override fun createIntent(context: Context, input: Config?): Intent =
        Intent(context, ScanCodeActivity::class.java).apply {
            val params = input ?: Config()
            putExtra("scanType", params.scanType)
            putExtra("vibrate", params.vibrate)
            params.cameraSize?.run {
                putExtra("width", first)
                putExtra("height", second)
            }
            // Only the class name is sent in the intent.
            params.fragmentClass?.run { putExtra("fragmentClass", name) }
            putExtra("resultRegex", params.resultRegex)
            putExtra("cameraZoom", params.cameraZoom)
            putExtra("cameraFocus", params.cameraFocus)
            // Luminance is only requested when a custom fragment exists to receive it.
            putExtra("calcLuminance", params.calcLuminance && params.fragmentClass!=null)

        }

    override fun parseResult(resultCode: Int, intent: Intent?): String {
        return if (resultCode != Activity.RESULT_OK || intent == null) "" else intent.getStringExtra("SCAN_RESULT") ?: ""
    }
}
