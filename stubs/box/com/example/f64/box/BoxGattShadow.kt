/*
 * Stands in for the radio link between the app's BluetoothGatt and the box: Robolectric's
 * ShadowBluetoothGatt (registered in robolectric.properties) with the calls the box must see or
 * answer like a real peripheral. Each packet written goes to the box before the built-in write
 * callback (posted to the main looper), service discovery completes from the main looper, and connection priority, preferred
 * PHY and MTU report real values.
 */
package com.example.f64.box

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

@Implements(BluetoothGatt::class)
class BoxGattShadow : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var real: BluetoothGatt

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        F64Box.current?.received(real, characteristic, characteristic.value)
        return super.writeCharacteristic(characteristic)
    }

    /** The write callback comes from the main looper, as from a radio, so long writes do not recurse. */
    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        F64Box.current?.received(real, characteristic, value)
        Handler(Looper.getMainLooper()).post { super.writeCharacteristic(characteristic, value, writeType) }
        return BluetoothStatusCodes.SUCCESS
    }

    @Implementation
    override fun discoverServices(): Boolean {
        Handler(Looper.getMainLooper()).post { super.discoverServices() }
        return true
    }

    @Implementation
    override fun requestMtu(mtu: Int): Boolean {
        F64Box.current?.mtuRequested(real, mtu)
        return super.requestMtu(minOf(mtu, 517))
    }

    /** Intervals in 1.25 ms units as a phone would grant them; 500 x 10 ms supervision timeout. */
    @Implementation
    override fun requestConnectionPriority(priority: Int): Boolean {
        val interval = when (priority) {
            BluetoothGatt.CONNECTION_PRIORITY_HIGH -> 12
            BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER -> 80
            else -> 36
        }
        gattCallback?.onConnectionUpdated(real, interval, 0, 500, BluetoothGatt.GATT_SUCCESS)
        return true
    }

    /** The box supports 2M: the fastest PHY allowed by each mask is the one reported. */
    @Implementation
    override fun setPreferredPhy(txPhy: Int, rxPhy: Int, phyOptions: Int) {
        fun pick(mask: Int) = if (mask and BluetoothDevice.PHY_LE_2M_MASK != 0) BluetoothDevice.PHY_LE_2M else BluetoothDevice.PHY_LE_1M
        setPhy(pick(txPhy), pick(rxPhy))
        gattCallback?.onPhyUpdate(real, pick(txPhy), pick(rxPhy), BluetoothGatt.GATT_SUCCESS)
    }

    @Implementation
    override fun disconnect() {
        F64Box.current?.detach(real)
        super.disconnect()
    }

    @Implementation
    override fun close() {
        F64Box.current?.detach(real)
        super.close()
    }
}
