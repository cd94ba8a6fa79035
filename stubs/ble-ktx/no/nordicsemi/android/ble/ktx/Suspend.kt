/*
 * Stands in for Nordic's ble-ktx extension WriteRequest.suspend() (ble-ktx is not served; the ble
 * library 2.7.5 itself is a real dependency). It enqueues the request and suspends until Nordic
 * calls back: done resumes with the data sent, fail and invalid resume with Nordic's own
 * exceptions. ble 2.7.5 has no way to cancel one queued request, so a cancelled caller only stops
 * waiting and the request runs to its end.
 */
package no.nordicsemi.android.ble.ktx

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import no.nordicsemi.android.ble.WriteRequest
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.ble.exception.BluetoothDisabledException
import no.nordicsemi.android.ble.exception.DeviceDisconnectedException
import no.nordicsemi.android.ble.exception.InvalidRequestException
import no.nordicsemi.android.ble.exception.RequestFailedException

/** Enqueues the write and returns the bytes sent once the whole (possibly split) write is done. */
suspend fun WriteRequest.suspend(): Data = suspendCancellableCoroutine { cont ->
    var sent: Data? = null
    with { _, data -> sent = data }
        .done { cont.resume(sent ?: Data()) }
        .fail { _, status ->
            cont.resumeWithException(
                when (status) {
                    FailCallback.REASON_DEVICE_DISCONNECTED -> DeviceDisconnectedException()
                    FailCallback.REASON_BLUETOOTH_DISABLED -> BluetoothDisabledException()
                    else -> RequestFailedException(this, status)
                }
            )
        }
        .invalid { cont.resumeWithException(InvalidRequestException(this)) }
        .enqueue()
}
