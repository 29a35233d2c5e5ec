/*
 * Checks the start path without connectivity: SplashScreenActivity shows its logo, then starts
 * LobbyActivity and finishes itself.
 */
package com.evbevik.digital_signature_apk

import android.widget.ImageView
import com.evbevik.digital_signature_apk.kotlin.ui.activities.LobbyActivity
import com.evbevik.digital_signature_apk.kotlin.ui.activities.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs with a hosts file that resolves no name, so the device is offline. */
@RunWith(RobolectricTestRunner::class)
class OfflineStartTest {

    @Test
    fun offlineStartShowsLogoThenOpensLobby() {
        TestSupport.setupPicasso()
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val logo = splash.findViewById<ImageView>(R.id.ivlogoScreen)

        // waitFor keeps polling until the splash has started something. The peek leaves that
        // intent in place for the assertions.
        val next = TestSupport.waitFor { shadowOf(splash).peekNextStartedActivity() }
        assertNotNull(logo.drawable)
        assertEquals(LobbyActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)
    }
}
