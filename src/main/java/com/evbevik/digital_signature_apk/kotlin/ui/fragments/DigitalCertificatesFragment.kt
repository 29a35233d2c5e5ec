/*
 * Imports a PKCS#12 keystore in three steps and lists the stored certificates. onActivityResult
 * copies the picked file once a password is given. checkKeyStore opens it and sends its
 * certificate to the signature service. onCertificateValidated then either stores the certificate
 * or deletes the copied file. pendingImport carries the keystore from the request to the answer,
 * which is moved to the UI thread. Deleting a certificate removes the keystore file, both database
 * rows and the adapter row.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evbevik.android_digital_signature_sdk.util.CertificateUtils
import com.evbevik.common_digital_signature_sdk.model.SignatureValidationInfo
import com.evbevik.common_digital_signature_sdk.rest.client.DigitalSignatureClient
import com.evbevik.common_digital_signature_sdk.service.ISignatureService
import com.evbevik.common_digital_signature_sdk.util.Constants
import com.evbevik.common_digital_signature_sdk.validator.certificate.ICertificateValidator
import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.kotlin.ui.adapterCertificate.SelectableCertificate
import com.evbevik.digital_signature_apk.kotlin.ui.adapterCertificate.SelectableCertificateAdapter
import com.evbevik.digital_signature_apk.kotlin.ui.adapterCertificate.SelectableViewHolderCertificate
import com.evbevik.digital_signature_apk.kotlin.ui.components.CustomAlertDialog
import com.evbevik.digital_signature_apk.kotlin.ui.components.ToolBarBuilder
import com.evbevik.digital_signature_apk.kotlin.ui.model.Certificate
import com.evbevik.digital_signature_apk.kotlin.ui.model.data.DBManager
import com.evbevik.digital_signature_apk.util.AndroidAppUtils

import java.io.File
import java.io.FileInputStream
import java.security.KeyStore
import java.security.cert.X509Certificate

/**
 * Certificates screen: the imported certificates, one selectable at a time; import of a .p12/.pfx
 * keystore, whose certificate the signature service checks, and deletion.
 */
class DigitalCertificatesFragment : EFirmaFragment(), SelectableViewHolderCertificate.OnItemSelectedListener,
    DigitalSignatureClient.RestSignatureListener {

    /**
     * The keystore being imported while the service checks its certificate.
     */
    private class PendingImport(val keyStoreFile: File, val alias: String, val certificate: X509Certificate)

    /**
     * Set in onViewCreated. The button handlers and callbacks read these fields, so they rely on
     * the view having been created first.
     */
    private lateinit var dbManager: DBManager
    private lateinit var adapter: SelectableCertificateAdapter
    /**
     * Set just before the service is asked and cleared by the first answer. While it is null,
     * answers are ignored.
     */
    private var pendingImport: PendingImport? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_digital_certificates, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ToolBarBuilder.build(view, R.id.appHeader, "Certificados", R.menu.toolbar_menu, this)
        loadLogoWhenLaidOut(view)

        dbManager = DBManager(requireContext())
        // Rows are read from the database once, at view creation. Later imports and deletions
        // update the adapter directly instead of reloading.
        adapter = SelectableCertificateAdapter(this, dbManager.listCertificates(), false, requireActivity())
        val rvCertificates = view.findViewById<RecyclerView>(R.id.rvCertificates)
        rvCertificates.layoutManager = LinearLayoutManager(context)
        rvCertificates.adapter = adapter

        view.findViewById<Button>(R.id.btnImportCertificate).setOnClickListener {
            // The wildcard type together with EXTRA_MIME_TYPES asks the picker to offer only
            // PKCS#12 files.
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/x-pkcs12"))
            startActivityForResult(intent, REQUEST_IMPORT_CERTIFICATE)
        }
        view.findViewById<Button>(R.id.btnDeleteCertificate).setOnClickListener { deleteSelectedCertificate() }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Ignores results for other request codes, cancelled picks and results that carry no URI.
        if (requestCode != REQUEST_IMPORT_CERTIFICATE || resultCode != Activity.RESULT_OK || uri == null) return

        val keyStoreFile = AndroidAppUtils.getImportDestination(requireContext(), uri)
        // The destination path is compared with the stored keystore paths before anything is
        // copied, so a repeated import leaves the existing file untouched.
        if (adapter.checkHasRepeatPath(keyStoreFile, dbManager.listKeyStore())) {
            CustomAlertDialog.showAlertDialogInfo(context, "Este certificado ya fue importado.")
            return
        }
        // The copy happens inside the password callback, so nothing is written until a password is
        // given.
        CustomAlertDialog.showPasswordDialog(requireActivity(), "Contraseña de ${keyStoreFile.name}") { password ->
            AndroidAppUtils.copyToFile(requireContext(), uri, keyStoreFile)
            checkKeyStore(keyStoreFile, password)
        }
    }

    /**
     * Opens the keystore with the password and sends its first key entry's certificate to the
     * service; nothing is stored until the service answers.
     */
    private fun checkKeyStore(keyStoreFile: File, password: String) {
        try {
            val keyStore = KeyStore.getInstance("PKCS12")
            // load throws on a wrong password or a damaged file, and the catch below then deletes
            // the copy.
            FileInputStream(keyStoreFile).use { keyStore.load(it, password.toCharArray()) }
            // Trusted-certificate entries are skipped. For a keystore holding a CA entry and then
            // a key entry, the key entry's alias is taken.
            val alias = keyStore.aliases().toList().firstOrNull { keyStore.isKeyEntry(it) }
                ?: throw IllegalArgumentException("El fichero no contiene ninguna clave privada.")
            // The cast throws for a certificate that is not X.509, and the catch handles that like
            // a bad password.
            pendingImport = PendingImport(keyStoreFile, alias, keyStore.getCertificate(alias) as X509Certificate)
            AndroidAppUtils.createDigitalSignatureClient(requireContext(), this)
                .validateCertificate(pendingImport!!.certificate, true)
        } catch (e: Exception) {
            // Any failure discards the copied file, so no keystore stays on disk without a
            // database row.
            keyStoreFile.delete()
            CustomAlertDialog.showAlertDialogError(context, "No se pudo abrir el certificado. Compruebe la contraseña.", e.message)
        }
    }

    override fun onCertificateValidated(
        certificateStatus: ICertificateValidator.CertificateStatus?,
        result: Constants.AsyncResult?,
        errorMessage: String?,
        debugError: String?
    ) {
        // The answer may come on another thread
        activity?.runOnUiThread {
            // The field is read and cleared on the UI thread, so a second answer for the same
            // request finds null and does nothing.
            val pending = pendingImport ?: return@runOnUiThread
            pendingImport = null
            if (result != Constants.AsyncResult.OK) {
                pending.keyStoreFile.delete()
                CustomAlertDialog.showAlertDialogError(context, errorMessage, debugError)
            } else if (certificateStatus == null || certificateStatus == ICertificateValidator.CertificateStatus.UNKNOWN) {
                pending.keyStoreFile.delete()
                CustomAlertDialog.showAlertDialogError(context, "El certificado no es de confianza: el servicio no reconoce a su emisor. No se importó.")
            } else {
                storeCertificate(pending, certificateStatus)
            }
        }
    }

    /**
     * Stores the keystore and its certificate with the status the service gave (1 Válido,
     * 2 Caduco, 3 Revocado) and adds its row.
     */
    private fun storeCertificate(pending: PendingImport, certificateStatus: ICertificateValidator.CertificateStatus) {
        val certificate = pending.certificate
        // Maps the enum to stored status ids by position: VALID 0→1, EXPIRED 1→2, REVOKED 2→3.
        // UNKNOWN is filtered out above and never reaches here.
        val statusId = certificateStatus.ordinal + 1
        // The keystore row goes in first because the certificate row needs its generated id.
        val keyStoreId = dbManager.insertKeyStore(pending.keyStoreFile.absolutePath).toInt()
        val certificateId = dbManager.insertCertificate(
            CertificateUtils.getIssuerCN(certificate), CertificateUtils.getSubjectCN(certificate), pending.alias,
            CertificateUtils.getDataValidFrom(certificate), CertificateUtils.getDateUntil(certificate), keyStoreId, statusId
        ).toInt()
        // The adapter row carries the same ids as the database rows, which
        // deleteSelectedCertificate uses to remove both.
        adapter.addCertificate(Certificate.create(certificateId, certificate, pending.alias, keyStoreId, statusId))

        // The status name shown comes from the database status table, not from the enum name.
        val statusName = dbManager.listCertificateStatus().first { it.certificateStatus_id == statusId }.certificateStatus_name
        CustomAlertDialog.showAlertDialogInfo(context, "Certificado ${pending.alias} importado. Estado: $statusName.")
    }

    private fun deleteSelectedCertificate() {
        // Only the first selected certificate is taken.
        val certificate = adapter.getSelectedItems().firstOrNull()
        if (certificate == null) {
            CustomAlertDialog.showAlertDialogInfo(context, "Seleccione el certificado que desea eliminar.")
            return
        }
        CustomAlertDialog.showActionAlertDialog(
            requireActivity(), R.drawable.ic_question, R.color.circleBackgroundBlue,
            "¿Desea eliminar el certificado ${certificate.alias}?", "Cancelar", "Eliminar", {}
        ) {
            // The path is read before deleteKeyStore removes the row that holds it. If no row
            // matches, the file deletion is simply skipped.
            dbManager.listKeyStore().firstOrNull { it.keystore_id == certificate.keystoreId }
                ?.let { File(it.keystore_path).delete() }
            dbManager.deleteImportedCertificate(certificate.certificate_id)
            dbManager.deleteKeyStore(certificate.keystoreId)
            adapter.removeImportedCertificate(certificate.certificate_id)
        }
    }

    override fun onItemSelected(item: SelectableCertificate) {
        // The adapter keeps the selection
    }

    override fun onFileSigned(signedFile: ByteArray?, format: ISignatureService.FileFormat?, result: Constants.AsyncResult?, errorMessage: String?, debugError: String?) {
        // Not used here
    }

    override fun onSignaturesValidated(validationResult: MutableList<SignatureValidationInfo>?, result: Constants.AsyncResult?, errorMessage: String?, debugError: String?) {
        // Not used here
    }

    override fun onVersionValidated(isVersionValid: Boolean?, result: Constants.AsyncResult?, errorMessage: String?, debugError: String?) {
        // Not used here
    }

    companion object {
        /**
         * Matched in onActivityResult. ManageDocsFragment uses 2 and 3 for its own requests.
         */
        const val REQUEST_IMPORT_CERTIFICATE = 1
    }
}
