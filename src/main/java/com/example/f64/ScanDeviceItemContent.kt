/*
 * Adds one lazy-list entry per scanned device. Each entry is a 2 dp divider in the given color
 * above that device's row.
 */
package com.example.f64

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

fun LazyListScope.scanDeviceItems(
    items: List<BleDevice>,
    dividerColor: Color,
    onDeviceClick: (BleDevice) -> Unit
) {
    items(items) { device ->
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            HorizontalDivider(thickness = 2.dp, color = dividerColor)
            // The lambda captures this entry's device, so a tap reports the device on that row.
            DeviceItem(device, onClick = { onDeviceClick(device) })
        }
    }
}
