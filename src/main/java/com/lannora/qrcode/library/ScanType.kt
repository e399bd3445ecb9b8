/*
 * Selects the formats BarcodeAnalyzer decodes: QR, CODE_128, or both.
 */
package com.lannora.qrcode.library

enum class ScanType {
    ALL, QRCODE, BARCODE,
}
