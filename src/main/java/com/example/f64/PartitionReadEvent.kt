/*
 * Outcome of a partition read: success with path and name, an error message, or cancellation.
 */
package com.example.f64

sealed class PartitionReadEvent {
    data class Success(val path: String, val name: String) : PartitionReadEvent()
    data class Error(val message: String) : PartitionReadEvent()
    object Cancelled : PartitionReadEvent()
}
