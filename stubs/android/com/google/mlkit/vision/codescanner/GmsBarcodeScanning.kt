// Stand-in for the Play-services code scanner (GmsBarcodeScanning, GmsBarcodeScanner), whose
// scanning UI and model run inside Google Play services, which Robolectric lacks. The scan reads
// the code that the run handed in (ch.eldalia.standins.HostInput.nextCode); without one the scan
// is cancelled, as when the user backs out. The options are not read: the run hands in a code of
// the kind the screen asks for.
package com.google.mlkit.vision.codescanner

import android.content.Context
import ch.eldalia.standins.HostInput
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

interface GmsBarcodeScanner {
    fun startScan(): Task<Barcode>
}

object GmsBarcodeScanning {
    @JvmStatic
    fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = object : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> =
            HostInput.takeCode()?.let { Tasks.forResult(Barcode(it)) } ?: Tasks.forCanceled()
    }
}
