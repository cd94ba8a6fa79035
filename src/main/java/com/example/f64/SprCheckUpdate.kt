/*
 * Clears the SPR checkbox state when the current socket lacks SPR support, and never sets it true.
 */
package com.example.f64

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

fun updateSprChecked(socketInfo: State<SocketInfo>, sprChecked: MutableState<Boolean>) {
    if (!socketInfo.value.supportsSpr) {
        sprChecked.value = false
    }
}
