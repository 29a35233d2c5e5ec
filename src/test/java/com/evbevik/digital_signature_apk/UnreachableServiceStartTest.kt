/*
 * Starts the splash screen where its version check cannot reach the service, then checks the error
 * dialog's text and that closing the dialog starts LobbyActivity.
 */
package com.evbevik.digital_signature_apk

import android.widget.Button
import android.widget.TextView
import com.evbevik.digital_signature_apk.kotlin.ui.activities.LobbyActivity
import com.evbevik.digital_signature_apk.kotlin.ui.activities.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Runs with a hosts file that resolves www.google.com but not the service's host name. */
@RunWith(RobolectricTestRunner::class)
class UnreachableServiceStartTest {

    @Test
    fun clientErrorShowsItsMessageThenLobby() {
        TestSupport.setupPicasso()
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()

        // The version check answers from another thread, so the looper is pumped until any dialog
        // appears.
        val dialog = TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals(
            "Ocurrió un problema en la comunicación con el servidor al validar la versión de la aplicación.",
            dialog.findViewById<TextView>(R.id.tv_common_1).text
        )
        dialog.findViewById<Button>(R.id.btnClose_common).performClick()
        // nextStartedActivity gives the intent the splash started; its component names the
        // activity class.
        assertEquals(LobbyActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
