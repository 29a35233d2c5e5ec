/*
 * Drives AboutUsActivity under Robolectric and checks that tapping each of its rows opens an alert
 * dialog with the expected title and text. It also checks that the dialog's close button dismisses
 * it. Picasso is prepared through TestSupport before the activity is built. setup() takes the
 * activity through create, start and resume, so its views can be clicked at once.
 */
package com.evbevik.digital_signature_apk

import android.widget.Button
import android.widget.TextView
import com.evbevik.digital_signature_apk.kotlin.ui.activities.AboutUsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AboutUsTest {

    @Test
    fun versionRowShowsVersionNameUntilClosed() {
        TestSupport.setupPicasso()
        val activity = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()

        activity.findViewById<android.view.View>(R.id.version).performClick()
        // getLatestAlertDialog returns the most recently shown dialog, so it is read only after
        // the click that opens it.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The version row shows the version name with a "v. " prefix, 1.0 in this build.
        assertEquals("v. 1.0", dialog.findViewById<TextView>(R.id.tvVersion).text)
        dialog.findViewById<Button>(R.id.btnClose).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun eachInformationRowShowsItsTitleAndText() {
        TestSupport.setupPicasso()
        val activity = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        // Each row id maps to a pair of string resources: the title its dialog should show, then
        // its body text.
        val rows = mapOf(
            R.id.descripcion to (R.string.descripción to R.string.descripcionSoftel),
            R.id.android_requerido to (R.string.title_android_requerido to R.string.android_requerido),
            R.id.terminos_condiciones to (R.string.title_terminos_condiciones to R.string.terminosYcondiciones),
            R.id.legal_y_aprobado to (R.string.title_legal_aprobado to R.string.usoLegalyAprobado),
            R.id.perjuicio to (R.string.title_perjuicio to R.string.perjuicioAlaAplicacion),
            R.id.identidad_digital to (R.string.title_identidad_digital to R.string.seguridadIdentidad)
        )
        // Each dialog is closed before the next row is clicked, so the latest dialog is the one
        // this row opened.
        for ((row, texts) in rows) {
            activity.findViewById<android.view.View>(row).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // Expected texts are read with getString, so the test follows the string resources
            // rather than fixed literals.
            assertEquals(activity.getString(texts.first), dialog.findViewById<TextView>(R.id.tvtitle).text)
            assertEquals(activity.getString(texts.second), dialog.findViewById<TextView>(R.id.tvEmpty1).text)
            dialog.findViewById<Button>(R.id.btnClose).performClick()
        }
    }
}
