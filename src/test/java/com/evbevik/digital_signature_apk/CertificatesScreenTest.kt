/*
 * Tests the digital certificates screen of LobbyActivity. The flows are importing a key store
 * through the file picker and password dialog, and showing the list and details dialog. They also
 * cover refusing a duplicate and deleting with confirmation. After each action the test checks the
 * message shown, the RecyclerView rows, what DBManager has stored and the copied key store file
 * under filesDir, all together. setUp waits on TestSupport.awaitStandIn before opening the screen.
 * openScreen builds a new lobby, so reopening reads the list back from storage.
 */
package com.evbevik.digital_signature_apk

import android.app.AlertDialog
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evbevik.digital_signature_apk.kotlin.ui.activities.LobbyActivity
import com.evbevik.digital_signature_apk.kotlin.ui.model.data.DBManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CertificatesScreenTest {

    /**
     * Reassigned by openScreen, so after a reopen every later step uses the new lobby and list.
     */
    private lateinit var lobby: LobbyActivity
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        TestSupport.awaitStandIn()
        openScreen()
    }

    private fun openScreen() {
        lobby = TestSupport.startLobby()
        list = TestSupport.openScreen(lobby, R.id.btnDigitalCertificates).requireView().findViewById(R.id.rvCertificates)
    }

    /** Imports a stand-in keystore with the given password; gives the dialog that ends it. */
    private fun import(name: String, password: String = TestSupport.keyStore(name).second): AlertDialog {
        // The password dialog is captured before the password is typed and handed to nextDialog.
        // The dialog nextDialog returns is the one that reports the import's outcome.
        lobby.findViewById<Button>(R.id.btnImportCertificate).performClick()
        TestSupport.pickFile(lobby, TestSupport.keyStore(name).first)
        val passwordDialog = ShadowAlertDialog.getLatestAlertDialog()
        TestSupport.typePassword(password)
        return TestSupport.nextDialog(passwordDialog)
    }

    /**
     * Built on the current lobby, which openScreen may have replaced.
     */
    private fun db() = DBManager(lobby)

    private fun rowTexts() = TestSupport.rows(list).map { it.findViewById<TextView>(R.id.tvcertificateName).text.toString() }

    @Test
    fun importShowDetailsReopenAndDelete() {
        assertEquals("Certificado valid importado. Estado: Válido.", TestSupport.message(import("valid")))
        assertEquals(listOf("valid"), rowTexts())
        val stored = db().listCertificates().single()
        // Status id 1 goes with the valid state. The next test shows 2 for expired and 3 for
        // revoked.
        assertEquals(1, stored.certificateStatusId)
        assertEquals("Firmante Valido", stored.subject_CN)
        // The key store is copied into filesDir as the picked name plus .p12, and the database
        // keeps that copy's path. The file is held here to check its removal on delete.
        val keyStoreFile = File(db().listKeyStore().single().keystore_path)
        assertEquals(File(lobby.filesDir, "valid.p12"), keyStoreFile)
        assertTrue(keyStoreFile.exists())

        // Tapping the row's info layout, not its check box, opens the details dialog with issuer
        // and subject.
        TestSupport.rows(list)[0].findViewById<LinearLayout>(R.id.layout_dialoginfoCertif).performClick()
        val details = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("eFirma CA de pruebas", details.findViewById<TextView>(R.id.tv_issuer).text)
        assertEquals("Firmante Valido", details.findViewById<TextView>(R.id.tv_subject).text)
        details.findViewById<Button>(R.id.btnClose).performClick()
        assertFalse(details.isShowing)

        // The list as stored when the screen opens again; the same keystore is refused
        openScreen()
        assertEquals(listOf("valid"), rowTexts())
        // Picking the same key store again stops before any password prompt. The duplicate message
        // follows pickFile directly, and the stored count stays at one.
        lobby.findViewById<Button>(R.id.btnImportCertificate).performClick()
        TestSupport.pickFile(lobby, TestSupport.keyStore("valid").first)
        assertEquals("Este certificado ya fue importado.", TestSupport.message(ShadowAlertDialog.getLatestAlertDialog()))
        assertEquals(1, db().listCertificates().size)

        lobby.findViewById<Button>(R.id.btnDeleteCertificate).performClick()
        // Delete with nothing checked only asks for a selection; nothing is removed.
        assertEquals("Seleccione el certificado que desea eliminar.", TestSupport.message(ShadowAlertDialog.getLatestAlertDialog()))
        TestSupport.rows(list)[0].findViewById<CheckedTextView>(R.id.checkCertificate).performClick()
        lobby.findViewById<Button>(R.id.btnDeleteCertificate).performClick()
        // Confirming removes the certificate row, the key store row and the copied file, and
        // empties the list.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.acceptButton).performClick()
        assertTrue(db().listCertificates().isEmpty() && db().listKeyStore().isEmpty())
        assertFalse(keyStoreFile.exists())
        assertTrue(rowTexts().isEmpty())
    }

    @Test
    fun expiredAndRevokedAreStoredWithTheirStatus() {
        assertEquals("Certificado expired importado. Estado: Caduco.", TestSupport.message(import("expired")))
        assertEquals("Certificado revoked importado. Estado: Revocado.", TestSupport.message(import("revoked")))
        // Both certificates are stored despite their status, in import order, with ids 2 and 3.
        assertEquals(listOf(2, 3), db().listCertificates().map { it.certificateStatusId })
    }

    @Test
    fun untrustedOrWrongPasswordStoresNothing() {
        // Neither an untrusted certificate nor a wrong password leaves a database row, a list row
        // or a copied file behind.
        val untrusted = import("untrusted")
        assertTrue(TestSupport.message(untrusted).startsWith("El certificado no es de confianza"))
        val wrongPassword = import("valid", "wrong")
        assertEquals("No se pudo abrir el certificado. Compruebe la contraseña.", TestSupport.message(wrongPassword))

        assertTrue(db().listCertificates().isEmpty() && db().listKeyStore().isEmpty())
        assertTrue(rowTexts().isEmpty())
        assertFalse(File(lobby.filesDir, "untrusted.p12").exists() || File(lobby.filesDir, "valid.p12").exists())
    }
}
