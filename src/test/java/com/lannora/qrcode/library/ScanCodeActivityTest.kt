/*
 * Tests the scanner under Robolectric with a fake back camera, driving the analyzer by hand with
 * synthetic frames instead of a camera stream. code turns text into a ZXing bit matrix, and frame
 * wraps that matrix as an ImageProxy whose first plane holds it as luma. The activity tests launch
 * through ScanCodeResult's intent and wait for startCamera to bind. They then feed frames or
 * touches and read back the result, the overlay's camera or the torch state. The analyzer test
 * runs without Robolectric and checks which formats each ScanType decodes.
 */
package com.lannora.qrcode.library

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.Vibrator
import android.util.Size
import android.view.MotionEvent
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.ImageProxy
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.fragment.app.Fragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * Keeps the camera handed over by the activity, so the zoom test can read its zoom state.
 */
class Overlay : Fragment(), ScanCodeCamera {
    lateinit var camera: Camera
    override fun onCameraChanger(camera: Camera) { this.camera = camera }
    override fun onLuminanceChange(luminance: Int) {}
}

// A camera frame, plane 0 black where the matrix is set.
fun frame(matrix: BitMatrix, format: Int = ImageFormat.YUV_420_888, close: () -> Unit = {}): ImageProxy {
    // Row-major luma with one byte per pixel: 0 is black for a set module, and -1, read unsigned
    // as 255, is white.
    val y = ByteArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) 0 else -1 }
    // Every plane method returns a buffer over the same array; each new wrap starts at position 0.
    val plane = Proxy.newProxyInstance(matrix.javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, _, _ ->
        ByteBuffer.wrap(y)
    } as ImageProxy.PlaneProxy
    return Proxy.newProxyInstance(plane.javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, method, _ ->
        if (method.name == "close") close()
        // Methods not in the map return null; close runs the callback first.
        mapOf("getFormat" to format, "getWidth" to matrix.width, "getHeight" to matrix.height, "getPlanes" to arrayOf(plane))[method.name]
    } as ImageProxy
}

/**
 * Encodes at 300 pixels wide and 100 high, which frame then uses as the frame size.
 */
fun code(text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE) = MultiFormatWriter().encode(text, format, 300, 100)

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(instrumentedPackages = ["com.lannora.qrcode.library"])
class ScanCodeActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun addCamera() {
        // Describes a back camera for CameraX to find; the maximum digital zoom of 4 is above the
        // 1.2 the zoom test sets.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CC.LENS_FACING, CC.LENS_FACING_BACK)
            set(CC.INFO_SUPPORTED_HARDWARE_LEVEL, CC.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CC.SENSOR_ORIENTATION, 90)
            set(CC.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CC.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CC.FLASH_INFO_AVAILABLE, true)
            set(CC.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
            set(CC.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                // Each format in 0x21..0x23 gets one 320 by 240 output size.
                for (format in 0x21..0x23) addOutputSize(format, Size(320, 240))
            }.build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        // Granted up front so launches start the camera at once; the permission test revokes it.
        shadowOf(app).grantPermissions(CAMERA)
    }

    // setup runs create, start and resume; a null config goes to createIntent as it is.
    private fun launch(config: Config?) =
        Robolectric.buildActivity(ScanCodeActivity::class.java, ScanCodeResult().createIntent(app, config)).setup().get()

    private fun analyzer(activity: ScanCodeActivity): BarcodeAnalyzer {
        // Blocks until the provider is ready, then idles the main looper so startCamera's listener
        // runs and sets analyzer.
        ProcessCameraProvider.getInstance(app).get()
        shadowOf(Looper.getMainLooper()).idle()
        // The !! fails the test if the camera never bound.
        return activity.analyzer!!
    }

    // Decodes the result the way a caller of ScanCodeResult would receive it.
    private fun result(activity: ScanCodeActivity) = shadowOf(activity).run { ScanCodeResult().parseResult(resultCode, resultIntent) }

    private fun vibrated() = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating

    @Test
    fun scanReturnsFirstTextMatchingResultRegexAndVibratesUnlessTurnedOff() {
        for (vibrate in listOf(false, true)) {
            val activity = launch(Config(resultRegex = "\\d+", vibrate = vibrate))
            val analyzer = analyzer(activity)
            // abc fails \d+, so the activity keeps running and does not vibrate.
            analyzer.analyze(frame(code("abc")))
            assertFalse(activity.isFinishing || vibrated())
            analyzer.analyze(frame(code("123")))
            // Ignored, because the activity is already finishing after 123.
            analyzer.analyze(frame(code("456")))
            // onResult has already run by this point, so the result is set without idling the
            // looper.
            assertEquals("123", result(activity))
            assertEquals(vibrate, vibrated())
        }
    }

    @Test
    fun refusedPermissionAndBackGiveEmptyText() {
        for (grant in listOf(PERMISSION_DENIED, PERMISSION_GRANTED)) {
            // Revokes the grant from addCamera, so launch asks for permission and the answer below
            // decides.
            shadowOf(app).denyPermissions(CAMERA)
            val activity = launch(null)
            // Delivers the answer to the launcher registered in the activity, using its last
            // request code.
            activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(CAMERA), intArrayOf(grant))
            // With the grant, the camera binds first, and only the back press finishes the
            // activity.
            if (grant == PERMISSION_GRANTED) analyzer(activity).also { activity.onBackPressed() }
            assertTrue(activity.isFinishing)
            // Both a refusal and a back press are expected to read as empty text.
            assertEquals("", result(activity))
        }
    }

    @Test
    fun customFragmentGetsCameraForPinchZoom() {
        val activity = launch(Config(fragmentClass = Overlay::class.java))
        analyzer(activity)
        // Pinch out on the preview: 200, 250, then 300 pixels between two fingers.
        for (step in 0..3) {
            // Step 0 puts one finger down, step 1 adds the second, and steps 2 and 3 move it.
            val size = if (step == 0) 1 else 2
            // Finger 0 stays at x 0, while finger 1 goes to 200, 250 and 300.
            val coords = Array(size) { MotionEvent.PointerCoords().apply { x = it * (150f + 50 * step); y = 100f } }
            val properties = Array(size) { MotionEvent.PointerProperties().apply { id = it } }
            val action = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_2_DOWN, MotionEvent.ACTION_MOVE)[minOf(step, 2)]
            activity.findViewById<View>(R.id.previewView)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, action, size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        val camera = (activity.supportFragmentManager.findFragmentById(R.id.overlay) as Overlay).camera
        // The expected ratio is the last span change, 300 / 250 = 1.2, applied to a starting ratio
        // of 1.
        assertEquals(1.2f, camera.cameraInfo.zoomState.value!!.zoomRatio, 0.01f)
    }

    @Test
    fun flashButtonFollowsLuminanceAndTurnsTorchOn() {
        val activity = launch(Config(fragmentClass = ScanCodeFragment::class.java, calcLuminance = true))
        val analyzer = analyzer(activity)
        val flash = activity.findViewById<View>(R.id.flashNight)
        // Bright, bright, dark, dark frames: a 2 s warm-up, then at most one report a second; a bright frame hides the button.
        for ((step, millis) in listOf(0L, 2100L, 500L, 600L).withIndex()) {
            // The clock reaches 0, 2100, 2600 and 3200 ms. Step 0 falls in the warm-up, so the
            // button keeps its initial visibility, and step 1 reports bright. Step 2 comes 500 ms
            // after that report and is skipped, and step 3, 1100 ms after it, reports dark.
            ShadowSystemClock.advanceBy(Duration.ofMillis(millis))
            // An empty 20 by 20 matrix is all white; from step 2 on, setRegion fills it black.
            analyzer.analyze(frame(BitMatrix(20).apply { if (step > 1) setRegion(0, 0, 20, 20) }))
            assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.VISIBLE)[step], flash.visibility)
        }
        flash.performClick()
        // Lets the queued torch work run before the torch state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(flash.isSelected)
        assertEquals(TorchState.ON, ProcessCameraProvider.getInstance(app).get().availableCameraInfos.single().torchState.value)
    }
}

/**
 * The assertions rely on analyze calling the listener before it returns, since there is no looper
 * or executor here.
 */
class BarcodeAnalyzerTest {
    @Test
    fun eachScanTypeReadsItsFormatsAndClosesOtherFrames() {
        // Rotating u makes its frame 100 wide and 300 high.
        val codes = listOf(code("q"), code("b", BarcodeFormat.CODE_128), code("u", BarcodeFormat.CODE_128).apply { rotate90() })
        // u stands upright, read only through the rotated attempt; a JPEG frame is closed (x), not decoded.
        for ((type, texts) in mapOf(ScanType.QRCODE to "qx", ScanType.BARCODE to "bux", ScanType.ALL to "qbux")) {
            var read = ""
            // The listener appends each decoded text in frame order.
            val analyzer = BarcodeAnalyzer(type) { read += it }
            for (code in codes) analyzer.analyze(frame(code))
            // The close callback records that this frame was closed.
            analyzer.analyze(frame(codes[0], ImageFormat.JPEG) { read += "x" })
            // QRCODE skips both CODE_128 frames, BARCODE skips the QR frame and ALL reads all
            // three, each followed by x.
            assertEquals(texts, read)
        }
    }
}
