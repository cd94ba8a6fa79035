/*
 * Stands in for the radio reaching the box's advertisements: Robolectric's
 * ShadowBluetoothLeScanner (registered in robolectric.properties) that, while a box is installed,
 * reports it to each scan started, from the main looper and only when the scan's filters (none or
 * an empty list mean all) match.
 */
package com.example.f64.box

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothLeScanner

@Implements(BluetoothLeScanner::class)
class BoxScannerShadow : ShadowBluetoothLeScanner() {
    @Implementation
    override fun startScan(filters: MutableList<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) {
        super.startScan(filters, settings, callback)
        val box = F64Box.current ?: return
        val result = box.scanResult()
        if (filters.isNullOrEmpty() || filters.any { it.matches(result) }) Handler(Looper.getMainLooper()).post {
            if (callback in scanCallbacks) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }
}
