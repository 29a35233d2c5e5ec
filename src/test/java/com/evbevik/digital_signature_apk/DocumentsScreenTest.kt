/*
 * Tests the document management screen of LobbyActivity. The flows are importing files into
 * filesDir and DBManager, refusing a name already listed, and opening a viewer through a content
 * URI. They also cover select-all, and deletion that needs a selection and a confirmation.
 * openScreen builds a new lobby and opens the screen from its home button, so calling it again
 * shows what was stored. After each step the RecyclerView rows are compared with the database.
 */
package com.evbevik.digital_signature_apk

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evbevik.digital_signature_apk.kotlin.ui.activities.LobbyActivity
import com.evbevik.digital_signature_apk.kotlin.ui.adapterDoc.ManageDocAdapter
import com.evbevik.digital_signature_apk.kotlin.ui.adapterDoc.MultiSelectionDocAdapter
import com.evbevik.digital_signature_apk.kotlin.ui.adapterDoc.SelectableDocAdapter
import com.evbevik.digital_signature_apk.kotlin.ui.model.data.DBManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DocumentsScreenTest {

    private lateinit var lobby: LobbyActivity
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        openScreen()
    }

    private fun openScreen() {
        lobby = TestSupport.startLobby()
        list = TestSupport.openScreen(lobby, R.id.btnManageDoc).requireView().findViewById(R.id.rvDocuments)
    }

    private fun rowNames() = TestSupport.rows(list).map { it.findViewById<TextView>(R.id.tvFileName).text.toString() }

    /**
     * Gives each row's check box in list order; clicking one selects the row and isChecked reads
     * its state.
     */
    private fun checks() = TestSupport.rows(list).map { it.findViewById<CheckedTextView>(R.id.checkTextFileName) }

    @Test
    fun importTwoThenTheSameAgainAndReopen() {
        TestSupport.importDocuments(lobby, "contrato.pdf", "informe.docx")
        assertEquals(listOf("contrato.pdf", "informe.docx"), rowNames())
        // Each imported file is copied into filesDir under its own name, and the database keeps
        // the copies' paths in import order.
        assertEquals(
            listOf(File(lobby.filesDir, "contrato.pdf").path, File(lobby.filesDir, "informe.docx").path),
            DBManager(lobby).listImportedFile().map { it.importedFile_path }
        )
        assertTrue(File(lobby.filesDir, "informe.docx").exists())

        // Importing a name already listed shows a message and adds no database row.
        TestSupport.importDocuments(lobby, "contrato.pdf")
        assertEquals("El documento contrato.pdf ya está en la lista.", TestSupport.message(ShadowAlertDialog.getLatestAlertDialog()))
        assertEquals(2, DBManager(lobby).listImportedFile().size)

        openScreen()
        assertEquals(listOf("contrato.pdf", "informe.docx"), rowNames())
    }

    @Test
    fun rowsShowTheirOwnDocumentAfterTheAdapterDropsAnEarlierOne() {
        TestSupport.importDocuments(lobby, "contrato.pdf", "informe.docx")
        // Only the adapter drops the first document, not the database. The remaining row must
        // therefore show informe.docx and its Word icon, and not data left over from the first
        // document.
        val first = DBManager(lobby).listImportedFile()[0].importedFile_id
        (list.adapter as SelectableDocAdapter).removeImportedFile(first)
        assertEquals(listOf("informe.docx"), rowNames())
        // The list adapter uses ic_word_drawable, while the other two adapters use ic_word, so the
        // expected icon differs per adapter.
        assertEquals(R.drawable.ic_word_drawable, shadowOf(TestSupport.rows(list)[0].findViewById<ImageView>(R.id.ivFileType).drawable).createdFromResId)

        // The other two document adapters bind their rows the same way
        val multi = MultiSelectionDocAdapter(DBManager(lobby).listImportedFile(), lobby).apply { removeImportedFile(first) }
        val manage = ManageDocAdapter(DBManager(lobby).listImportedFile(), lobby).apply { removeImportedFile(first) }
        // These adapters are not attached to a RecyclerView here, so each row is created and bound
        // by hand against a bare FrameLayout parent.
        val rows = listOf(
            multi.onCreateViewHolder(FrameLayout(lobby), 0).also { multi.onBindViewHolder(it, 0) }.itemView,
            manage.onCreateViewHolder(FrameLayout(lobby), 0).also { manage.onBindViewHolder(it, 0) }.itemView
        )
        for (row in rows) {
            // These two adapters show the file name in the check text view rather than in a
            // separate name view.
            assertEquals("informe.docx", row.findViewById<TextView>(R.id.checkTextFileName).text)
            assertEquals(R.drawable.ic_word, shadowOf(row.findViewById<ImageView>(R.id.ivFileType).drawable).createdFromResId)
        }
    }

    @Test
    fun viewButtonAndRowOpenViewerThroughFileProvider() {
        TestSupport.importDocuments(lobby, "contrato.pdf", "notas.txt")
        val rows = TestSupport.rows(list)

        // The viewer intent carries a content URI from the app's provider and the read-grant flag,
        // which lets another app open a file from private storage.
        rows[0].findViewById<View>(R.id.visualizeDocImageView).performClick()
        val viewer = shadowOf(lobby).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
        assertEquals("content://com.evbevik.digital_signature_apk.provider/documents/contrato.pdf", viewer.dataString)
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // Tapping the row itself opens the same URI as the view button.
        rows[0].findViewById<View>(R.id.linearDoc).performClick()
        assertEquals(viewer.dataString, shadowOf(lobby).nextStartedActivity.dataString)

        // A .txt document has no supported viewer, so a toast explains this instead.
        rows[1].findViewById<View>(R.id.visualizeDocImageView).performClick()
        assertEquals("La visualización del formato del documento no está soportada.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun selectAllTogglesEveryRow() {
        TestSupport.importDocuments(lobby, "a.pdf", "b.pdf")
        // One row is checked first, so the first toggle goes from a mixed state to all checked,
        // and the second clears every row.
        checks()[0].performClick()
        lobby.findViewById<Button>(R.id.btnSelectAll).performClick()
        assertTrue(checks().all { it.isChecked })
        lobby.findViewById<Button>(R.id.btnSelectAll).performClick()
        assertTrue(checks().none { it.isChecked })
    }

    @Test
    fun deleteNeedsSelectionAndConfirmation() {
        TestSupport.importDocuments(lobby, "a.pdf", "b.pdf")
        // With nothing selected, delete only asks for a selection.
        lobby.findViewById<Button>(R.id.btnDeleteDoc).performClick()
        assertEquals("Seleccione los documentos que desea eliminar.", TestSupport.message(ShadowAlertDialog.getLatestAlertDialog()))

        checks()[0].performClick()
        lobby.findViewById<Button>(R.id.btnDeleteDoc).performClick()
        // Closing the confirmation dialog cancels the delete, and both documents stay.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.btnClose_common).performClick()
        assertEquals(2, DBManager(lobby).listImportedFile().size)

        // The earlier check is still set, so delete goes straight to confirmation.
        lobby.findViewById<Button>(R.id.btnDeleteDoc).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.acceptButton).performClick()
        assertEquals(listOf("b.pdf"), DBManager(lobby).listImportedFile().map { it.importedFile_name })
        // Accepting removes a.pdf's database row, its copied file and its list row, and leaves
        // b.pdf alone.
        assertFalse(File(lobby.filesDir, "a.pdf").exists())
        assertEquals(listOf("b.pdf"), rowNames())
    }
}
