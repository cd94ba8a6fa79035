/*
 * One row of the scan list: the box's name, its address and the signal strength seen, in dBm.
 * A tap anywhere on the row calls onClick.
 */
package com.example.f64

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DeviceItem(device: BleDevice, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(device.name, color = Color(0xFFFCCA4B), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(device.address, color = Color.Gray, fontSize = 13.sp)
        }
        Text("${device.rssi} dBm", color = Color(0xFF3FCAFC), fontSize = 14.sp)
    }
}
