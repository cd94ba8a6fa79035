/*
 * Wraps a Nordic BleManager connection and publishes its state as coroutine flows: discovered
 * services, negotiated MTU, a PHY label, and a hot stream of characteristic payloads. The inner
 * GATT callback records the services at discovery. Its initialize step then queues MTU,
 * connection-priority, PHY and notification requests, and their results update the flows. Reads
 * from readChar, notifications from setNotify, and the auto-subscriptions all feed one shared flow
 * of characteristic and byte-array pairs. Disconnect or service invalidation empties the service
 * list and re-arms the one-time write-type log.
 */
package com.example.f64

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.util.Log
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.ble.ktx.suspend

/**
 * BleManager implementation that publishes discovered services, MTU, PHY and
 * characteristic values as flows.
 */
class MyBleManager(context: Context) : BleManager(context) {
    /**
     * Holds the GATT services seen at the last discovery and is empty while disconnected, so
     * collectors should not keep service or characteristic objects across connections.
     */
    private val _services =
        MutableStateFlow<List<BluetoothGattService>>(emptyList())
    val services: StateFlow<List<BluetoothGattService>> = _services.asStateFlow()

    // Current MTU negotiated with the peripheral.
    private val _mtu = MutableStateFlow(23)
    /**
     * Starts at 23 and changes only when onMtuChanged reports a negotiated value.
     */
    val mtuState: StateFlow<Int> = _mtu.asStateFlow()

    // Current PHY label (1M or 2M) once PHY has been negotiated.
    private val _phy = MutableStateFlow("1M")
    val phyState: StateFlow<String> = _phy.asStateFlow()

    // Flag for logging which write type was used (first write per connection).
    @Volatile
    private var loggedWriteType = false

    // Hot stream of characteristic updates, replaying nothing to new subscribers
    // but buffering recent events to avoid losing short bursts.
    private val _characteristicValueUpdates =
        MutableSharedFlow<Pair<BluetoothGattCharacteristic, ByteArray>>(
            extraBufferCapacity = 128,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    /**
     * Emissions use tryEmit, which does not suspend here: 128 extra slots with DROP_OLDEST means a
     * burst larger than the buffer discards the oldest pending pairs for slow collectors. Because
     * replay is zero, values emitted while no one is subscribed are not kept.
     */
    val characteristicValueUpdates: SharedFlow<Pair<BluetoothGattCharacteristic, ByteArray>> =
        _characteristicValueUpdates.asSharedFlow()

    /**
     * Returns a new callback instance each time the library asks for one.
     */
    override fun getGattCallback(): BleManagerGattCallback = MyGattCallback()

    override fun log(priority: Int, message: String) {
        // Forward Nordic's log output to Logcat as well.
        Log.println(priority, "MyBleManager", message)
    }

    /**
     * Queues the read and returns at once, so the value arrives only through
     * characteristicValueUpdates. A null payload emits nothing, and each emitted pair gets its own
     * copy of the bytes, separate from the Data object.
     */
    fun readChar(characteristic: BluetoothGattCharacteristic) {
        readCharacteristic(characteristic)
            .with { _: BluetoothDevice, data: Data ->
                data.value?.let { raw ->
                    // Publish into the shared flow so any active UI collectors update.
                    _characteristicValueUpdates.tryEmit(characteristic to raw.copyOf())
                }
            }
            .enqueue()
    }

    /**
     * Write to the given characteristic, automatically choosing between
     * WRITE_NO_RESPONSE and default write type based on the characteristic's
     * properties. This avoids failures on characteristics that don't support
     * NO_RESPONSE.
     */
    suspend fun writeChar(
        characteristic: BluetoothGattCharacteristic,
        data: ByteArray,
    ) {
        // If a characteristic has both PROPERTY_WRITE and PROPERTY_WRITE_NO_RESPONSE, the
        // no-response type is chosen. If it has only PROPERTY_WRITE, it gets the default
        // acknowledged type.
        val supportsNoResponse =
            (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
        val writeType =
            if (supportsNoResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

        // Logs only once per connection, describing the first characteristic written. The GATT
        // callback clears the flag on disconnect and on service invalidation.
        if (!loggedWriteType) {
            loggedWriteType = true
            log(
                Log.INFO,
                if (supportsNoResponse)
                    "Writes using WRITE_TYPE_NO_RESPONSE"
                else
                    "Writes using WRITE_TYPE_DEFAULT (characteristic has no WRITE_NO_RESPONSE property)"
            )
        }

        // split() lets the library send data longer than one packet as several writes, and
        // suspend() resumes the caller only after the whole request has completed.
        writeCharacteristic(characteristic, data, writeType)
            .split()
            .suspend()
    }

    /**
     * When enabling, the callback is registered immediately, before the enable request is queued,
     * so payloads arriving as soon as notifications start reach the shared flow. Disabling queues
     * only the disable request and leaves the registered callback in place.
     */
    fun setNotify(characteristic: BluetoothGattCharacteristic, enabled: Boolean) {
        if (enabled) {
            setNotificationCallback(characteristic)
                .with { _: BluetoothDevice, data: Data ->
                    data.value?.let { raw ->
                        // Forward notification/indication payload to the shared flow.
                        _characteristicValueUpdates.tryEmit(characteristic to raw.copyOf())
                    }
                }
            enableNotifications(characteristic).enqueue()
        } else {
            disableNotifications(characteristic).enqueue()
        }
    }

    private inner class MyGattCallback : BleManagerGattCallback() {
        /**
         * Records the discovered services and always returns true, so the library never rejects a
         * device for lacking a service.
         */
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            _services.value = gatt.services
            return true
        }

        /**
         * Resets state so no old services or write-type flag carry into the next discovery.
         */
        override fun onServicesInvalidated() {
            _services.value = emptyList()
            loggedWriteType = false
        }

        override fun onDeviceDisconnected() {
            // Ensure any stale GATT service references are cleared on disconnect.
            _services.value = emptyList()
            loggedWriteType = false
        }

        /**
         * Runs once the MTU request queued in initialize completes, and mtuState then holds
         * whatever value was agreed.
         */
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int) {
            log(Log.INFO, "MTU changed to $mtu")
            _mtu.value = mtu
        }

        /**
         * Requests are queued in this order: MTU, connection priority, preferred PHY, PHY read,
         * then notification enables. Because enqueue returns immediately, the log lines in this
         * method are written before any request has run.
         */
        override fun initialize() {
            // Request a larger MTU right after connection setup.
            requestMtu(517).enqueue()

            // Request high-priority connection for faster throughput/stability.
            requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH).with { _: BluetoothDevice, interval, latency, timeout ->
                log(Log.INFO, "Connection interval changed to: ${interval} ms")
            }
                .enqueue()
            log(Log.INFO, "Requested high priority connection")

            // Allow 1M or 2M PHY for both directions, with no coding preference.
            setPreferredPhy(
                BluetoothDevice.PHY_LE_1M_MASK or BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_LE_1M_MASK or BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_OPTION_NO_PREFERRED,
            )
                .with { _: BluetoothDevice, txPhy: Int, rxPhy: Int ->
                    val label = if (txPhy == BluetoothDevice.PHY_LE_2M || rxPhy == BluetoothDevice.PHY_LE_2M)
                        "2M"
                    else
                        "1M"
                    // The label is "2M" if either direction uses 2M; for example, tx on 2M with rx
                    // on 1M gives "2M". Only when neither direction is on 2M is it "1M".
                    log(Log.INFO, "PHY after request: $label (tx=$txPhy rx=$rxPhy)")
                    _phy.value = label
                }
                .fail { _: BluetoothDevice, status: Int ->
                    log(Log.WARN, "2M PHY request failed, status $status")
                }
                .enqueue()

            // The PHY read below is queued after the preferred-PHY request, so its result can
            // overwrite the label set above.
            log(Log.INFO, "Requested 2M PHY")

            // Read back what PHY ended up being used.
            readPhy()
                .with { _: BluetoothDevice, txPhy: Int, rxPhy: Int ->
                    val label = if (txPhy == BluetoothDevice.PHY_LE_2M || rxPhy == BluetoothDevice.PHY_LE_2M)
                        "2M"
                    else
                        "1M"
                    log(Log.INFO, "Negotiated PHY: $label")
                    _phy.value = label
                }
                .enqueue()

            // Auto-subscribe to any characteristic whose UUID contains f641.
            _services.value.forEach { svc ->
                svc.characteristics.forEach { chr ->
                    val uuid = chr.uuid.toString()
                    // Depends on isRequiredServiceSupported having filled _services before
                    // initialize runs. Any characteristic whose UUID string contains this
                    // substring, in either case, gets a notification callback that feeds the
                    // shared flow, followed by an enable request.
                    if (uuid.contains("f641", ignoreCase = true)) {
                        setNotificationCallback(chr)
                            .with { _: BluetoothDevice, data: Data ->
                                data.value?.let { raw ->
                                    _characteristicValueUpdates.tryEmit(chr to raw.copyOf())
                                }
                            }
                        enableNotifications(chr).enqueue()
                    }
                }
            }
        }
    }
}
