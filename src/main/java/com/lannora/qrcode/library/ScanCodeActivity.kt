/*
 * Runs a barcode scanner screen. It shows an overlay fragment over a camera preview and gets
 * camera permission. Once the camera provider is ready, it binds a preview and a frame analyzer to
 * the back camera. Decoded text moves from the analyzer's background thread to the main thread,
 * where onResult filters it by the optional regex and finishes with it. Intent extras turn on the
 * target resolution, luminance reports to the overlay, pinch zoom, tap-to-focus and vibration. The
 * overlay receives the bound camera.
 */
package com.lannora.qrcode.library

import android.Manifest.permission.CAMERA
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.os.Vibrator
import android.util.Size
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ScanCodeActivity : FragmentActivity() {
    /**
     * One thread, so frames are analyzed one at a time off the main thread; onDestroy shuts it
     * down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Registered as a property initializer, so it exists before the activity starts; a refusal
     * finishes without setting a result.
     */
    private val permission = registerForActivityResult(RequestPermission()) { if (it) startCamera() else finish() }
    /**
     * Looked up on each use; null when the overlay fragment does not implement ScanCodeCamera.
     */
    private val overlay get() = supportFragmentManager.findFragmentById(R.id.overlay) as? ScanCodeCamera
    /**
     * Null until the provider listener in startCamera runs; the tests read it to feed frames by
     * hand.
     */
    internal var analyzer: BarcodeAnalyzer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_code)
        val fragment = intent.getStringExtra("fragmentClass")
            ?.let { supportFragmentManager.fragmentFactory.instantiate(classLoader, it) } ?: ScanCodeFragment()
        // commitNow, so the overlay lookup already finds this fragment when startCamera runs.
        supportFragmentManager.beginTransaction().replace(R.id.overlay, fragment).commitNow()
        if (checkSelfPermission(CAMERA) == PERMISSION_GRANTED) startCamera() else permission.launch(CAMERA)
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor once the provider is ready, so views and camera
        // controls are touched on the main thread.
        future.addListener({
            val previewView = findViewById<PreviewView>(R.id.previewView)
            val preview = Preview.Builder().build().apply { setSurfaceProvider(previewView.surfaceProvider) }
            val analysis = ImageAnalysis.Builder().apply {
                if (intent.hasExtra("width") && intent.hasExtra("height"))
                    // Applied only when both extras are present; otherwise the resolution is left
                    // to CameraX.
                    setTargetResolution(Size(intent.getIntExtra("width", 0), intent.getIntExtra("height", 0)))
            }.build()
            // Results arrive on the executor thread and are posted to the main thread before
            // onResult sees them.
            val analyzer = BarcodeAnalyzer(intent.getSerializableExtra("scanType") as ScanType) { runOnUiThread { onResult(it) } }
            if (intent.getBooleanExtra("calcLuminance", false))
                analyzer.lumaListener = { runOnUiThread { overlay?.onLuminanceChange(it) } }
            analysis.setAnalyzer(executor, analyzer)
            this.analyzer = analyzer
            val camera = future.get().bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            overlay?.onCameraChanger(camera)
            val zoom = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean {
                    // Multiplies the current ratio, or 1 when none is known yet, by this gesture
                    // step: a ratio of 2.0 and a scale factor of 1.1 ask for 2.2.
                    camera.cameraControl.setZoomRatio((camera.cameraInfo.zoomState.value?.zoomRatio ?: 1f) * detector.scaleFactor)
                    return true
                }
            })
            // Auto-cancel time in seconds; 0 or less turns tap-to-focus off.
            val focus = intent.getIntExtra("cameraFocus", 0).toLong()
            previewView.setOnTouchListener { _, event ->
                if (intent.getBooleanExtra("cameraZoom", false)) zoom.onTouchEvent(event)
                if (focus > 0 && event.action == MotionEvent.ACTION_UP) camera.cameraControl.startFocusAndMetering(
                    FocusMeteringAction.Builder(previewView.meteringPointFactory.createPoint(event.x, event.y))
                        .setAutoCancelDuration(focus, TimeUnit.SECONDS).build()
                )
                // Returning true claims the touch, so the later pointer and move events of a pinch
                // also reach this listener.
                true
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun onResult(text: String) {
        // Only the first accepted text counts.
        if (isFinishing || intent.getStringExtra("resultRegex")?.toRegex()?.matches(text) == false) return
        if (intent.getBooleanExtra("vibrate", false)) getSystemService(Vibrator::class.java).vibrate(100)
        // After finish, isFinishing is true, so later results stop at the check above.
        setResult(RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the analyzer thread from taking new work once the activity is gone.
        executor.shutdown()
    }
}
