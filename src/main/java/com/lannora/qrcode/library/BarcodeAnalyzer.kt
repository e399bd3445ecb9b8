/*
 * Decodes QR and CODE_128 codes from CameraX frames with ZXing and can also report average frame
 * brightness. analyze copies the luminance plane of each YUV frame, passes a sampled average to
 * lumaListener at a limited rate, then decodes with one shared reader and hands any text to
 * listener. The timing fields carry over between frames, so each instance keeps its own rate
 * limit.
 */
package com.lannora.qrcode.library

import android.graphics.ImageFormat
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.nio.ByteBuffer

class BarcodeAnalyzer(
    private val scanType: ScanType,
    private val listener: (String) -> Unit
) : ImageAnalysis.Analyzer {
    private val reader: MultiFormatReader = MultiFormatReader().apply {
        // Reader hints are fixed at construction and kept by decodeWithState, so one reader is
        // reused for every frame of this scan type.
        val formats = if (scanType == ScanType.ALL) listOf(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128)
        else listOf(if (scanType == ScanType.BARCODE) BarcodeFormat.CODE_128 else BarcodeFormat.QR_CODE)
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to formats))
    }

    /**
     * lastCalcLumaTime throttles brightness reports; firstCalcTime marks the first analysed frame,
     * so reports are held back during a warm-up period.
     */
    private var lastCalcLumaTime: Long = 0
    private var firstCalcTime: Long = 0
    var lumaListener: ((Int) -> Unit)? = null


    private fun ByteBuffer.toByteArray(): ByteArray {
        rewind()                                    // Rewind the buffer to zero
        val data = ByteArray(remaining())
        get(data)                                   // Copy the buffer into a byte array
        return data                                 // Return the byte array
    }

    override fun analyze(image: ImageProxy) {
        // Check image supported
        when (image.format) {
            // In these YUV formats the first plane is luminance, which is all the decoder needs;
            // frames in other formats are closed and skipped.
            ImageFormat.YUV_420_888, ImageFormat.YUV_422_888, ImageFormat.YUV_444_888 -> {
            }
            else -> return image.close()
        }

        val data = image.planes[0].buffer.toByteArray()
        val currTime = System.currentTimeMillis()

//------------ Calculate the luminance ------------------//
        if (firstCalcTime == 0L) {
            firstCalcTime = currTime
        }
        if (lumaListener != null) {
            // Example: first frame at 5000 ms; a frame at 6500 is skipped (1500 is not over 2000);
            // a frame at 7100 reports and sets lastCalcLumaTime, so the next report needs a frame
            // after 8100.
            if (currTime - lastCalcLumaTime > 1000 && currTime - firstCalcTime > 2000) {
                lastCalcLumaTime=currTime
                val pixels = data.map { it.toInt() and 0xFF }
                val luma = calcLuma(pixels)
                lumaListener?.invoke(luma)
            }
        }

        val height = image.height
        val width = image.width

        when (scanType) {
            ScanType.BARCODE, ScanType.ALL -> {
                // Try the image rotated by 90 degrees first, then as delivered
                val rotateData = rotate90(data, width, height)
                // listener returns Unit, so the elvis branch only runs when the rotated decode
                // gives null.
                decode(rotateData, width, height, true)?.let { listener(it) } ?: let {
                    decode(data, width, height, false)?.let(listener)
                }
            }
            ScanType.QRCODE -> decode(data, width, height, false)?.let(listener)
        }
        // CameraX sends no further frames to the analyzer until this frame is closed.
        image.close()
    }


    /**
     * Rotates clockwise into a height-wide, width-tall image; e.g. width 4, height 2: pixel
     * x=1,y=0 goes to index 1*2+2-0-1 = 3.
     */
    private fun rotate90(data: ByteArray, width: Int, height: Int): ByteArray {
        val rotationData = ByteArray(data.size)
        for (y in 0 until height) for (x in 0 until width) rotationData[x * height + height - y - 1] = data[x + y * width]
        return rotationData
    }

    private fun decode(data: ByteArray, width: Int, height: Int, rotate: Boolean): String? =
        try {
            // For rotated data, width and height are swapped to match rotate90's output layout.
            val source = if (rotate) PlanarYUVLuminanceSource(
                data,
                height,
                width,
                0,
                0,
                height,
                width,
                false
            ) else PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            // Any exception, including ZXing's not-found result for frames with no code, becomes
            // null so the caller can try the next option.
            reader.decodeWithState(bitmap).text
        } catch (exception: Exception) {
            null
        }


    private fun calcLuma(data: List<Int>): Int {
        val totalPixels = 480 * 480
        // Samples about 480*480 pixels; e.g. 1,000,000 bytes / 230,400 = 4.34, so every 4th pixel;
        // smaller frames use every pixel.
        var step = (data.size.toFloat() / totalPixels).toInt()
        if (step < 1)
            step = 1
        var sumOfPixels: Double = 0.0
        var numPixelsEvaluated = 0

        for (i in data.indices step step) {
            val pixel = data[i]
            sumOfPixels = sumOfPixels.plus(pixel)
            numPixelsEvaluated++
        }
        val average = sumOfPixels / numPixelsEvaluated

        return average.toInt()
    }
}
