/*
 * Forces the clock booster option off when the current socket reports no support, leaving the
 * choice unchanged otherwise. It reads socketInfo once per call, so it must run again after the
 * socket changes.
 */
package com.example.f64

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Effect to handle automatic unchecking of the clock booster when the selected socket doesn't support it
fun updateClkBoosterChecked(socketInfo: State<SocketInfo>, clkBoosterChecked: MutableState<Boolean>) {
    if (!socketInfo.value.supportsClkBooster) {
        clkBoosterChecked.value = false
    }
}
