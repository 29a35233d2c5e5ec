/*
 * Checks SplashScreenActivity's start when the version check is reachable. With the installed
 * versionCode accepted, it goes straight to LobbyActivity without a dialog. With an older
 * versionCode it shows an update dialog. Cancel in that dialog still opens the lobby, while accept
 * opens an https link and finishes the splash. setUp prepares Picasso and waits on
 * TestSupport.awaitStandIn before each test.
 */
package com.evbevik.digital_signature_apk

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.evbevik.digital_signature_apk.kotlin.ui.activities.LobbyActivity
import com.evbevik.digital_signature_apk.kotlin.ui.activities.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The start against the stand-in, whose minimum version is 1 (the manifest's versionCode). */
@RunWith(RobolectricTestRunner::class)
class OnlineStartTest {

    @Before
    fun setUp() {
        TestSupport.setupPicasso()
        TestSupport.awaitStandIn()
    }

    @Test
    fun acceptedVersionOpensLobby() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()

        val next = TestSupport.waitFor { shadowOf(splash).peekNextStartedActivity() }
        assertEquals(LobbyActivity::class.java.name, next.component?.className)
        // No dialog at all means the check passed without prompting for an update.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    private fun startWithOldVersion(): Pair<SplashScreenActivity, AlertDialog> {
        val app = RuntimeEnvironment.getApplication()
        // Setting the package's versionCode to 0 in Robolectric's package manager puts the
        // installed version below the minimum, which brings up the update dialog.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 0
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // The dialog appears only after the check completes, so it is polled for rather than read
        // once.
        val dialog = TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals(app.getString(R.string.update_necessary), dialog.findViewById<TextView>(R.id.tv_common_1).text)
        return splash to dialog
    }

    @Test
    fun oldVersionCancelOpensLobby() {
        val (splash, dialog) = startWithOldVersion()
        // Cancelling the update still leads to the lobby.
        dialog.findViewById<Button>(R.id.btnClose_common).performClick()

        assertEquals(LobbyActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test
    fun oldVersionUpdateOpensStoreAndFinishes() {
        val (splash, dialog) = startWithOldVersion()
        dialog.findViewById<Button>(R.id.acceptButton).performClick()

        val store = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // Only the scheme is checked, not the exact store address.
        assertTrue(store.data.toString().startsWith("https://"))
        assertTrue(splash.isFinishing)
    }
}
