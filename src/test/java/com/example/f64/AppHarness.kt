/*
 * Test helpers: MainActivity under Robolectric with the stand-in F64 box in range. Nordic's
 * library waits on real-time timers, so the main looper is idled in small steps with real sleeps.
 */
package com.example.f64

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import com.example.f64.box.F64Box
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The test's Compose rule, whose clock runs the screens' effects (toasts, collectors). */
var composeRule: ComposeTestRule? = null

/** Idles the main looper and the Compose clock for about [ms] of both looper and real time. */
fun pump(ms: Long = 100) {
    repeat((ms / 10).toInt().coerceAtLeast(1)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        composeRule?.mainClock?.advanceTimeBy(10)
        Thread.sleep(5)
    }
}

/** Pumps until [condition] holds; fails after [timeoutMs] of looper time. */
fun waitUntil(timeoutMs: Long = 20000, what: String = "condition", condition: () -> Boolean) {
    var waited = 0L
    while (!condition()) {
        if (waited > timeoutMs) throw AssertionError("Timed out waiting for $what; last toast: ${ShadowToast.getTextOfLatestToast()}")
        pump(20)
        waited += 20
    }
}

class RunningApp(val controller: ActivityController<MainActivity>, val box: F64Box) {
    val activity: MainActivity get() = controller.get()
    val vm: BleViewModel get() = ViewModelProvider(activity)[BleViewModel::class.java]

    /** Scans again as a pull does, waits for the box and connects through the view model. */
    fun connect(): RunningApp {
        vm.startScan()
        waitUntil(what = "scan result") { vm.devices.value.isNotEmpty() }
        vm.connect(vm.devices.value.first())
        waitUntil(what = "connection") { vm.connected.value }
        composeRule?.waitForIdle()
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

/**
 * Installs the box with [chip] ("ufs", "emmc" or "none") and [slots] ("qti" or "misc"), then starts
 * the app; [compose] is the test's rule, if it has one.
 */
fun startApp(chip: String = "ufs", slots: String = "qti", compose: ComposeTestRule? = null): RunningApp {
    composeRule = compose
    System.setProperty("f64.chip", chip)
    System.setProperty("f64.slots", slots)
    val box = F64Box.install(RuntimeEnvironment.getApplication())
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    openActivity = controller
    pump(100)
    return RunningApp(controller, box)
}

/** The activity a test started; closeApp destroys it, so no later test meets its AppCompat delegate. */
var openActivity: ActivityController<MainActivity>? = null

fun closeApp() {
    openActivity?.let { runCatching { it.pause().stop().destroy() } }
    openActivity = null
    pump(50)
}

/** Serves the test's files as content:// URIs, as a document picker hands them to the app. */
class TestFiles : ContentProvider() {
    override fun onCreate() = true
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

fun contentUri(file: File): Uri {
    Robolectric.setupContentProvider(TestFiles::class.java, "f64.test.files")
    return Uri.parse("content://f64.test.files${file.absolutePath}")
}
