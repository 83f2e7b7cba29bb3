/*
 * waitFor checks the condition before idling, so a condition that already holds returns at once.
 * Otherwise it fails with the given name once the deadline passes. StubServerTest pairs the server
 * start and backend.url in its before hook with the server stop and Glide teardown in its after
 * hook.
 */
package com.myproject

import android.os.Looper
import com.bumptech.glide.Glide
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File

/** Runs the main looper, where Glide, Retrofit and coroutines post their results, until the condition holds. */
fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives work on other threads time to post results before the next idle.
        Thread.sleep(20)
    }
}

/** Each test gets its own stub server, which the app finds through backend.url. */
abstract class StubServerTest {
    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer(File("stubs/apps.json")).start()
        System.setProperty("backend.url", server.url)
    }

    @After
    fun stopServer() {
        server.stop()
        Glide.tearDown()
    }
}
