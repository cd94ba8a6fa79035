package com.example.f64

/** One entry of the GPT partition entry array. */
data class GptPartition(
    val index: Int,
    val used: Boolean,
    val typeGuid: String,
    val uniqueGuid: String,
    val firstLba: Long,
    val lastLba: Long,
    val attributes: Long,
    val name: String,
    val sizeBytes: Long
)
