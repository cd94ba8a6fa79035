/*
 * Test helpers: MainActivity under Robolectric with the stand-in F64 box in range. Nordic's
 * library waits on real-time timers, so the main looper is idled in small steps with real sleeps.
 */
package com.example.f64

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.example.f64.box.F64Box
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Idles the main looper for about [ms] of both looper and real time. */
fun pump(ms: Long = 100) {
    repeat((ms / 10).toInt().coerceAtLeast(1)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}

/** Pumps until [condition] holds; fails after [timeoutMs] of looper time. */
fun waitUntil(timeoutMs: Long = 20000, what: String = "condition", condition: () -> Boolean) {
    var waited = 0L
    while (!condition()) {
        if (waited > timeoutMs) throw AssertionError("Timed out waiting for $what")
        pump(20)
        waited += 20
    }
}

class RunningApp(val controller: ActivityController<MainActivity>, val box: F64Box) {
    val activity: MainActivity get() = controller.get()
    val vm: BleViewModel get() = ViewModelProvider(activity)[BleViewModel::class.java]

    /** Waits for the scan to list the box, taps nothing: connects through the view model. */
    fun connect(): RunningApp {
        waitUntil(what = "scan result") { vm.devices.value.isNotEmpty() }
        vm.connect(vm.devices.value.first())
        waitUntil(what = "connection") { vm.connected.value }
        return this
    }

    /** Runs an IC search and waits until the partition scan has finished. */
    fun search(): RunningApp {
        vm.startIcSearch()
        pump(50)
        waitUntil(what = "partition scan") { !vm.scanBusy.value && vm.partitionRows.value.isNotEmpty() }
        return this
    }

    fun partition(name: String): PartitionRow.Partition =
        vm.partitionRows.value.filterIsInstance<PartitionRow.Partition>().first { it.name == name }
}

/** Installs the box with [chip] ("ufs", "emmc" or "none") and [slots] ("qti" or "misc"), then starts the app. */
fun startApp(chip: String = "ufs", slots: String = "qti"): RunningApp {
    System.setProperty("f64.chip", chip)
    System.setProperty("f64.slots", slots)
    val box = F64Box.install(RuntimeEnvironment.getApplication())
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    pump(100)
    return RunningApp(controller, box)
}
