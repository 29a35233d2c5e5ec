package com.evbevik.digital_signature_apk

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.Socket
import java.net.URL
import java.time.Duration
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Helpers shared by the app's tests. */
object TestSupport {

    /** Robolectric creates no manifest ContentProvider: this does the host's part for Picasso. */
    fun setupPicasso() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /** Waits until the stand-in answers at the app's service address (it starts beside the tests). */
    fun awaitStandIn() {
        val url = URL(ApplicationProvider.getApplicationContext<Context>().getString(R.string.service_url))
        waitFor { runCatching { Socket(url.host, url.port).close() }.getOrNull() }
    }

    /**
     * Runs the main looper, its clock following real time, until [check] gives a non-null value;
     * the app's callbacks come from worker threads and the service (waits up to 30 s).
     */
    fun <T> waitFor(check: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            check()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting")
    }
}
