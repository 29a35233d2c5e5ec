package com.evbevik.digital_signature_apk

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.evbevik.android_digital_signature_sdk.util.CertificateUtils
import com.evbevik.digital_signature_apk.kotlin.ui.activities.LobbyActivity
import com.evbevik.digital_signature_apk.kotlin.ui.model.data.DBManager
import com.squareup.picasso.PicassoProvider
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import java.io.File
import java.net.Socket
import java.net.URL
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Helpers shared by the app's tests. */
object TestSupport {

    /** Robolectric creates no manifest ContentProvider: this does the host's part for Picasso. */
    fun setupPicasso() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /** The lobby, started as the splash starts it, with Picasso's provider set up. */
    fun startLobby(): LobbyActivity {
        setupPicasso()
        return Robolectric.buildActivity(LobbyActivity::class.java).setup().get()
    }

    /** Taps a home button and gives the screen that then fills frame_container. */
    fun openScreen(lobby: LobbyActivity, buttonId: Int): Fragment {
        lobby.findViewById<Button>(buttonId).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return lobby.supportFragmentManager.findFragmentById(R.id.frame_container)!!
    }

    /** Answers the screen's file picker with the given file. */
    fun pickFile(activity: Activity, file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Imports documents on the documents screen, each picked as [pickable] makes it. */
    fun importDocuments(lobby: LobbyActivity, vararg names: String) {
        for (name in names) {
            lobby.findViewById<Button>(R.id.btnImportDoc).performClick()
            pickFile(lobby, pickable(name))
        }
    }

    /** The rows that a list shows, once it is laid out. */
    fun rows(list: RecyclerView): List<View> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The latest dialog, once it is another than [previous]. */
    fun nextDialog(previous: Dialog?): AlertDialog =
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== previous && it.isShowing } }

    /** The message of a CustomAlertDialog. */
    fun message(dialog: Dialog): String = dialog.findViewById<TextView>(R.id.tv_common_1).text.toString()

    /** Types the password into the password dialog and accepts it. */
    fun typePassword(password: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.etPassword).setText(password)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A file outside the app's own files, as a picker would offer it: a one-page PDF for .pdf, the
     *  test .docx for .docx, else a text. */
    fun pickable(name: String): File {
        val file = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "picker/$name")
        file.parentFile!!.mkdirs()
        when (file.extension) {
            "pdf" -> PDDocument().use { it.addPage(PDPage()); it.save(file) }
            "docx" -> File("src/test/resources/prueba.docx").copyTo(file, true)
            else -> file.writeText("texto")
        }
        return file
    }

    /** A stand-in's keystore (stubs/data), with its password. */
    fun keyStore(name: String) = File("stubs/data/$name.p12") to "${name}123"

    /** Stores a stand-in's keystore and its certificate (status Válido) as an import would. */
    fun storeCertificate(context: Context, name: String) {
        val (file, password) = keyStore(name)
        val stored = file.copyTo(File(context.filesDir, file.name), true)
        val keyStore = KeyStore.getInstance("PKCS12")
        file.inputStream().use { keyStore.load(it, password.toCharArray()) }
        val certificate = keyStore.getCertificate(name) as X509Certificate
        val db = DBManager(context)
        val keyStoreId = db.insertKeyStore(stored.absolutePath).toInt()
        db.insertCertificate(
            CertificateUtils.getIssuerCN(certificate), CertificateUtils.getSubjectCN(certificate), name,
            certificate.notBefore.time, certificate.notAfter.time, keyStoreId, 1
        )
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
