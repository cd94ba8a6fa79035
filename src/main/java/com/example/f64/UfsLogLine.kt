/*
 * Pairs one line of log text with a colour id.
 */
package com.example.f64

data class UfsLogLine(val text: String, val colorId: Int)
