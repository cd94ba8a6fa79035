/*
 * Shows each string collected from a flow as a short Android toast.
 */
package com.example.f64

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/** Collects emitted messages and pops them as short toasts. */
internal class ToastCollector(private val context: Context) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Each emitted value produces its own toast immediately.
        Toast.makeText(context, value, Toast.LENGTH_SHORT).show()
    }

}
