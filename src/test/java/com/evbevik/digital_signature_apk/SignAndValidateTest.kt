/*
 * Robolectric tests of the documents screen. Documents imported through the file picker are signed
 * with a stored certificate, and the tests check the result dialog, the database rows and the
 * list; documents are then validated and each result dialog's message is read. setUp waits for a
 * server to accept connections at the app's service address before starting the lobby. The sign
 * helper works through the sign button, the certificate list and the password dialog in that
 * order. Both sign and validate wait for a newer dialog, since the work finishes off the main
 * thread.
 */
package com.evbevik.digital_signature_apk

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evbevik.android_digital_signature_sdk.signer.PdfBoxSigner
import com.evbevik.common_digital_signature_sdk.service.BaseSignatureService
import com.evbevik.common_digital_signature_sdk.util.Constants
import com.evbevik.digital_signature_apk.kotlin.ui.activities.LobbyActivity
import com.evbevik.digital_signature_apk.kotlin.ui.adapterDialog.AdapterDialog
import com.evbevik.digital_signature_apk.kotlin.ui.model.ResultFileSignature
import com.evbevik.digital_signature_apk.kotlin.ui.model.data.DBManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Signing the selected documents and validating a document's signatures, on the documents screen. */
@RunWith(RobolectricTestRunner::class)
class SignAndValidateTest {

    private lateinit var lobby: LobbyActivity
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        TestSupport.awaitStandIn()
        lobby = TestSupport.startLobby()
        // Each test begins on the documents screen opened by the btnManageDoc home button; list is
        // its documents RecyclerView, which rows() reads again after every change.
        list = TestSupport.openScreen(lobby, R.id.btnManageDoc).requireView().findViewById(R.id.rvDocuments)
    }

    /**
     * Matches the first shown row whose name starts with name, so a prefix finds a signed copy
     * whatever its generated suffix; first throws when no row matches.
     */
    private fun row(name: String): View =
        TestSupport.rows(list).first { it.findViewById<TextView>(R.id.tvFileName).text.startsWith(name) }

    /** Signs the checked documents with the stored certificate; gives the dialog that ends it. */
    private fun sign(password: String): AlertDialog {
        lobby.findViewById<Button>(R.id.btnSign).performClick()
        val certificates = ShadowAlertDialog.getLatestAlertDialog()
        TestSupport.rows(certificates.findViewById(R.id.rvDialogList))[0].performClick()
        // Kept so the wait below passes over the password dialog, which stays the latest dialog
        // until signing opens another.
        val passwordDialog = ShadowAlertDialog.getLatestAlertDialog()
        TestSupport.typePassword(password)
        // Pumps the looper until a newer dialog with no messageTextView view shows; in these tests
        // that is the result list or an error message.
        return TestSupport.waitFor {
            ShadowAlertDialog.getLatestAlertDialog().takeIf { it !== passwordDialog && it.findViewById<View>(R.id.messageTextView) == null }
        }
    }

    /** Presses a row's validate button; gives the dialog with the result. */
    private fun validate(name: String): AlertDialog {
        // Taken before the click so that nextDialog returns only a dialog opened by this
        // validation.
        val previous = ShadowAlertDialog.getLatestAlertDialog()
        row(name).findViewById<ImageView>(R.id.ivValidateSignatures).performClick()
        return TestSupport.nextDialog(previous)
    }

    @Test
    fun signsSelectedDocumentsEachByItsWay() {
        TestSupport.storeCertificate(lobby, "valid")
        TestSupport.importDocuments(lobby, "contrato.pdf", "informe.docx", "notas.txt")
        // Checks all three rows, so one signing covers a PDF, a .docx and a text file whose format
        // isn't supported.
        lobby.findViewById<Button>(R.id.btnSelectAll).performClick()

        val result = sign("valid123")
        assertEquals("Resultado de la firma", result.findViewById<TextView>(R.id.tvtitle).text)
        val results = TestSupport.rows(result.findViewById(R.id.rvDialogList))
        assertEquals(listOf("contrato.pdf", "informe.docx", "notas.txt"), results.map { it.findViewById<TextView>(R.id.tvFileTypeDialog).text.toString() })
        // Only the failed row's info icon is enabled; pressing it opens the error dialog with the
        // file's name and the detail.
        assertEquals(listOf(false, false, true), results.map { it.findViewById<ImageView>(R.id.ivInfoResultFileSignature).isEnabled })
        results[2].findViewById<ImageView>(R.id.ivInfoResultFileSignature).performClick()
        val error = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("El documento \"notas.txt\" no se firmó.", TestSupport.message(error))
        assertTrue(error.findViewById<TextView>(R.id.tv_detail).text.contains("El formato UNKNOWN no está soportado por esta función."))

        val db = DBManager(lobby)
        // The three imports are listed first, so dropping them leaves only the copies that signing
        // added.
        val signed = db.listImportedFile().drop(3)
        assertEquals(2, signed.size)
        assertTrue(signed[0].importedFile_name.matches(Regex("contrato-firmado-.*\\.pdf")))
        assertTrue(signed[1].importedFile_name.matches(Regex("informe-firmado-.*\\.docx")))
        // Signed copies are written to the app's files directory, not beside the originals that
        // pickable puts under the cache directory.
        assertTrue(signed.all { File(it.importedFile_path).parentFile == lobby.filesDir })
        // Each signed copy must have one FileSignature row linking it to the single stored
        // certificate, in the same order as the copies.
        db.sqLiteDatabase.rawQuery("SELECT importedFileId, certificateId FROM FileSignature", null).use { rows ->
            val certificateId = db.listCertificates().single().certificate_id
            val stored = generateSequence { if (rows.moveToNext()) rows.getInt(0) to rows.getInt(1) else null }.toList()
            assertEquals(signed.map { it.importedFile_id to certificateId }, stored)
        }
        assertEquals(5, TestSupport.rows(list).size)

        // The signed PDF checked on the device, the signed .docx by the service
        val valid = "Firmante: Firmante Valido\nFirma: válida\nCertificado: válido"
        assertEquals(valid, TestSupport.message(validate("contrato-firmado")))
        assertEquals(valid, TestSupport.message(validate("informe-firmado")))
    }

    @Test
    fun resultRowRecycledFromASignedDocumentShowsTheNextOnesError() {
        // Binds one holder to a success and then to a failure, as recycling does; the second bind
        // must enable the info icon and set the error drawable rather than keep the first bind's
        // state.
        val adapter = AdapterDialog(arrayListOf(
            ResultFileSignature(File("contrato.pdf"), null, Constants.AsyncResult.OK),
            ResultFileSignature(File("notas.txt"), "El formato UNKNOWN no está soportado por esta función.", Constants.AsyncResult.ERROR)
        ), lobby)
        val row = adapter.onCreateViewHolder(FrameLayout(lobby), 0)
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1)
        val info = row.itemView.findViewById<ImageView>(R.id.ivInfoResultFileSignature)
        assertTrue(info.isEnabled)
        assertEquals(R.drawable.ic_error_detail, shadowOf(info.drawable).createdFromResId)
    }

    @Test
    fun signingNeedsSelectionCertificateAndRightPassword() {
        TestSupport.importDocuments(lobby, "contrato.pdf")
        // Nothing is checked yet, so signing is refused before any certificate is asked for.
        lobby.findViewById<Button>(R.id.btnSign).performClick()
        assertEquals("Seleccione los documentos que desea firmar.", TestSupport.message(ShadowAlertDialog.getLatestAlertDialog()))
        row("contrato").findViewById<CheckedTextView>(R.id.checkTextFileName).performClick()
        // Now a row is checked but no certificate is stored, so signing stops at the next check.
        lobby.findViewById<Button>(R.id.btnSign).performClick()
        assertEquals("No hay certificados. Importe uno en la pantalla de certificados.", TestSupport.message(ShadowAlertDialog.getLatestAlertDialog()))

        TestSupport.storeCertificate(lobby, "valid")
        val error = sign("wrong")
        assertTrue(TestSupport.message(error).startsWith("Ocurrió un problema con el manejo de ficheros."))
        // Only the imported original is stored: the failed signing added no copy.
        assertEquals(1, DBManager(lobby).listImportedFile().size)
    }

    @Test
    fun validationReportsTamperedUnsignedUnsupportedAndCertificatelessDocuments() {
        TestSupport.storeCertificate(lobby, "valid")
        TestSupport.importDocuments(lobby, "contrato.pdf", "notas.txt")
        row("contrato").findViewById<CheckedTextView>(R.id.checkTextFileName).performClick()
        sign("valid123").findViewById<Button>(R.id.btnClose).performClick()

        // The full name picks the unsigned original, since the signed copy's name does not start
        // with contrato.pdf.
        assertEquals("El documento no tiene firmas digitales.", TestSupport.message(validate("contrato.pdf")))

        // One byte of the signed content changed: the header's version
        val signed = File(DBManager(lobby).listImportedFile().last().importedFile_path)
        signed.writeBytes(signed.readBytes().also { it[7] = (it[7] + 1).toByte() })
        assertEquals(
            "Firmante: Firmante Valido\nError: Ocurrió un problema validando la firma digital.",
            TestSupport.message(validate("contrato-firmado"))
        )

        assertEquals("El formato UNKNOWN no está soportado por esta función.", TestSupport.message(validate("notas.txt")))
        assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.ivError_common).visibility)

        // Signed with no certificate embedded, so the signer's one can't be found
        val (keyStore, password) = TestSupport.keyStore("valid")
        // certificateChain is emptied only after the signature data is built from the keystore, so
        // the signature made with it carries no certificate.
        val data = BaseSignatureService(keyStore, "PKCS12", password).signatureData.also { it.certificateChain = emptyList() }
        val bare = TestSupport.pickable("sin-certificado.pdf")
        // The picked file is signed in place before it is imported.
        bare.writeBytes(PdfBoxSigner(data, "Prueba", null, null).signPdf(bare.readBytes(), false))
        lobby.findViewById<Button>(R.id.btnImportDoc).performClick()
        TestSupport.pickFile(lobby, bare)
        assertEquals("Error: Ocurrió un problema obteniendo el certificado.", TestSupport.message(validate("sin-certificado")))
    }
}
