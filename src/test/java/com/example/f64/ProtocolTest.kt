/*
 * The reply rules the jobs rest on: a reply joined from many notifications, an LZ4 reply, a status
 * the box refuses with, and a box that does not answer.
 */
package com.example.f64

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    @After fun close() = closeApp()

    private fun <T> RunningApp.call(block: suspend BleViewModel.() -> T): Result<T> {
        val d = vm.viewModelScope.async { runCatching { vm.block() } }
        waitUntil(what = "reply") { d.isCompleted }
        return d.getCompleted()
    }

    @Test fun longAndCompressedRepliesArriveWhole() {
        val app = startApp().connect()
        // 16 blocks of 4 KiB: many notifications, and mostly zeros, so the box sends LZ4.
        val data = app.call { readUfsLbaChunk(0, 0, 16) }.getOrThrow()!!
        assertEquals(16 * 4096, data.size)
        assertArrayEquals(app.box.readBlocks(0, 0, 16), data)
    }

    @Test fun aRefusedRequestAndASilentBoxFail() {
        val app = startApp().connect()
        val refused = app.call { request(0x06, byteArrayOf(10, 9, 0, 0, 0)) }.exceptionOrNull()
        assertEquals(2, (refused as BoxStatusException).status)
        app.box.mute = true
        assertTrue(app.call { request(0x01) }.exceptionOrNull() is TimeoutCancellationException)
    }
}
