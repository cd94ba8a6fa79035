/*
 * Jobs 1 and 2: the app starts on the scan screen, lists the stand-in box, connects on a tap and
 * opens the home screen; with Bluetooth off the init error shows and goes; a lost link reconnects.
 */
package com.example.f64

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.f64.box.F64Box
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric tests of the scan screen, connecting, the Bluetooth-off error and reconnecting. All
 * but one go through startApp; the Bluetooth test builds the activity itself.
 */
@RunWith(RobolectricTestRunner::class)
class ScanConnectTest {
    @After fun close() = closeApp()

    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startListsTheBoxAndATapOpensHomeWithSocketInfo() {
        val app = startApp(compose = compose)
        // Starting the app forces night mode on for the whole application.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Scan results arrive asynchronously, so the test waits for at least one device before
        // tapping its name.
        waitUntil(what = "box listed") { app.vm.devices.value.isNotEmpty() }
        compose.onNodeWithText("F64-0001").performClick()
        waitUntil(what = "connected") { app.vm.connected.value }
        // Lets compose settle after the connected flag flips, so the home screen exists when it is
        // asserted.
        compose.waitForIdle()
        compose.onNodeWithText("Diagnostic tools").assertExists()
        val info = app.vm.socketInfo.value
        assertEquals("F64A0001", info.serial)
        assertTrue(info.supportsSpr && info.supportsClkBooster)
    }

    @Test fun bluetoothOffShowsTheInitErrorForThreeSeconds() {
        val context = RuntimeEnvironment.getApplication()
        // The box is installed before Bluetooth is disabled and before the activity is built,
        // because the activity checks the adapter during setup.
        F64Box.install(context)
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(false)
        // Assigned to openActivity so the @After closeApp can close this activity, which startApp
        // did not create.
        openActivity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Bluetooth is off or unavailable").assertExists()
        // With the test clock driven manually, the message is still shown at 2.5 s and gone by 3.5
        // s, which brackets the three-second display.
        compose.mainClock.advanceTimeBy(2500)
        compose.onNodeWithText("Bluetooth is off or unavailable").assertExists()
        compose.mainClock.advanceTimeBy(1000)
        compose.onNodeWithText("Bluetooth is off or unavailable").assertDoesNotExist()
    }

    @Test fun aLostLinkReconnectsWhenAutoReconnectIsOn() {
        val app = startApp(compose = compose).connect()
        // Auto-reconnect is switched on before the link drops. Waiting first for disconnected and
        // then for connected stops the second wait from passing on the old link.
        app.vm.setEmmcAutoReconnect(true)
        app.box.disconnect()
        waitUntil(what = "disconnect") { !app.vm.connected.value }
        waitUntil(what = "reconnect") { app.vm.connected.value }
    }
}
