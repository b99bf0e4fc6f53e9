// Stand-in for ML Kit's Barcode result (com.google.mlkit.vision.barcode.common.Barcode), as the
// code-scanner stand-in (codescanner/GmsBarcodeScanning.kt) returns it: only the raw value the
// screens read. The FORMAT_* constants the screens pass are compiled into them from the library.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?)
