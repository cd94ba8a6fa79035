/*
 * The three build properties VbMetaParser keeps from a vbmeta image; each is null when absent.
 */
package com.example.f64

data class VbMetaProperties(
    val osVersion: String?,
    val fingerprint: String?,
    val securityPatch: String?
) {
    /** True when none of the three properties was found. */
    fun isEmpty(): Boolean = osVersion == null && fingerprint == null && securityPatch == null
}
