/*
 * Runs document import, deletion, signing and signature checks over one adapter and the database.
 * Signing is a chain. Two dialogs lead to startSigning, which fills documentsToSign and creates
 * the background service. onBackgroundServiceCreated installs the PDF signer and calls
 * signNextDocument. Each signing answer, from the service client or from the SDK, reaches
 * onDocumentSigned. That method removes the head of the queue, stores the result and calls
 * signNextDocument again, so only one document is in flight at a time. Validation answers from
 * either listener end in the same dialog.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evbevik.android_digital_signature_sdk.signer.PdfBoxSigner
import com.evbevik.android_digital_signature_sdk.util.CertificateUtils
import com.evbevik.android_digital_signature_sdk.validator.signature.SpongyCastleValidator
import com.evbevik.common_digital_signature_sdk.model.SignatureValidationInfo
import com.evbevik.common_digital_signature_sdk.rest.client.DigitalSignatureClient
import com.evbevik.common_digital_signature_sdk.service.BackgroundSignatureService
import com.evbevik.common_digital_signature_sdk.service.BaseSignatureService
import com.evbevik.common_digital_signature_sdk.service.ISignatureService
import com.evbevik.common_digital_signature_sdk.util.Constants
import com.evbevik.common_digital_signature_sdk.util.Utils
import com.evbevik.common_digital_signature_sdk.validator.certificate.ICertificateValidator
import com.evbevik.common_digital_signature_sdk.validator.signature.SignatureStatus
import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.kotlin.ui.adapterDialog.AdapterDialog
import com.evbevik.digital_signature_apk.kotlin.ui.adapterDialog.AdapterDialogCertificateSign
import com.evbevik.digital_signature_apk.kotlin.ui.adapterDoc.SelectableDocAdapter
import com.evbevik.digital_signature_apk.kotlin.ui.adapterDoc.SelectableImportedFile
import com.evbevik.digital_signature_apk.kotlin.ui.adapterDoc.SelectableViewHolderDoc
import com.evbevik.digital_signature_apk.kotlin.ui.components.CustomAlertDialog
import com.evbevik.digital_signature_apk.kotlin.ui.components.ToolBarBuilder
import com.evbevik.digital_signature_apk.kotlin.ui.model.Certificate
import com.evbevik.digital_signature_apk.kotlin.ui.model.ImportedFile
import com.evbevik.digital_signature_apk.kotlin.ui.model.ResultFileSignature
import com.evbevik.digital_signature_apk.kotlin.ui.model.data.DBManager
import com.evbevik.digital_signature_apk.util.AndroidAppUtils

import java.io.File

/**
 * Documents screen: the imported documents, several selectable at once; import, view, select all,
 * delete, signing the selected ones with a stored certificate and validating a document's
 * signatures. The SDK and the service answer on other threads: each answer moves to the UI thread.
 */
class ManageDocsFragment : EFirmaFragment(), SelectableViewHolderDoc.ViewHolderDocListener,
    BackgroundSignatureService.BackgroundSignatureListener, DigitalSignatureClient.RestSignatureListener,
    ISignatureService.SignatureListener {

    /**
     * Set in onViewCreated. The handlers and callbacks below rely on both fields.
     */
    private lateinit var dbManager: DBManager
    private lateinit var adapter: SelectableDocAdapter

    // The service's client for Office files; its answers come to this screen
    private val serviceClient by lazy { AndroidAppUtils.createDigitalSignatureClient(requireContext(), this) }

    // Signing run: the certificate, the documents still to sign and the results so far
    private var signingCertificate: Certificate? = null
    /**
     * Set when the background service is created. signNextDocument uses it for every document in
     * the run, including the Office files, which need its keystore and password.
     */
    private var signatureService: BackgroundSignatureService? = null
    /**
     * A queue whose head is the document being signed. onDocumentSigned removes the head only when
     * that document's answer arrives.
     */
    private val documentsToSign = ArrayList<ImportedFile>()
    /**
     * Collected in the same order as the queue and shown together once the queue is empty.
     */
    private val signatureResults = ArrayList<ResultFileSignature>()
    /**
     * Shown from startSigning until either the service fails to start or the last document is
     * answered.
     */
    private var progressDialog: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_manage_docs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ToolBarBuilder.build(view, R.id.appHeader, "Documentos", R.menu.toolbar_menu, this)
        loadLogoWhenLaidOut(view)

        dbManager = DBManager(requireContext())
        adapter = SelectableDocAdapter(this, dbManager.listImportedFile(), true, requireActivity())
        val rvDocuments = view.findViewById<RecyclerView>(R.id.rvDocuments)
        rvDocuments.layoutManager = LinearLayoutManager(context)
        rvDocuments.adapter = adapter

        view.findViewById<Button>(R.id.btnImportDoc).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), REQUEST_IMPORT_DOCUMENT)
        }
        view.findViewById<Button>(R.id.btnSelectAll).setOnClickListener {
            // Toggles the selection. With 3 rows and 3 selected, all are unchecked. With 3 rows
            // and 2 selected, all are checked. An empty list always takes the check-all branch.
            if (adapter.itemCount > 0 && adapter.getSelectedItems().size == adapter.itemCount) {
                adapter.unCheckAllItems()
            } else {
                adapter.checkAllItems()
            }
        }
        view.findViewById<Button>(R.id.btnSign).setOnClickListener { chooseSigningCertificate() }
        view.findViewById<Button>(R.id.btnDeleteDoc).setOnClickListener { deleteSelectedDocuments() }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != REQUEST_IMPORT_DOCUMENT || resultCode != Activity.RESULT_OK || uri == null) return

        val document = AndroidAppUtils.getImportDestination(requireContext(), uri)
        // The check runs before the copy, so a repeated import writes nothing.
        if (adapter.checkHasRepeatPath(document)) {
            CustomAlertDialog.showAlertDialogInfo(context, "El documento ${document.name} ya está en la lista.")
            return
        }
        AndroidAppUtils.copyToFile(requireContext(), uri, document)
        addDocument(document)
    }

    /**
     * Inserts the database row first so that the adapter item gets its generated id. The id is
     * returned for onDocumentSigned's signature row.
     */
    private fun addDocument(document: File): Int {
        val id = dbManager.insertImportedFile(document.name, document.absolutePath).toInt()
        adapter.addDocument(ImportedFile(id, document.name, document.absolutePath))
        return id
    }

    private fun deleteSelectedDocuments() {
        val selected = adapter.getSelectedItems()
        if (selected.isEmpty()) {
            CustomAlertDialog.showAlertDialogInfo(context, "Seleccione los documentos que desea eliminar.")
            return
        }
        CustomAlertDialog.showActionAlertDialog(
            requireActivity(), R.drawable.ic_question, R.color.circleBackgroundBlue,
            "¿Desea eliminar ${selected.size} documento(s)?", "Cancelar", "Eliminar", {}
        ) {
            // Each document loses its file, its row and its list item, in that order.
            for (document in selected) {
                File(document.importedFile_path).delete()
                dbManager.deleteImportedFile(document.importedFile_id)
                adapter.removeImportedFile(document.importedFile_id)
            }
        }
    }

    /**
     * Signing, first step: a stored certificate for the selected documents, then its password.
     */
    private fun chooseSigningCertificate() {
        // The selection read here is the list that startSigning later receives through the dialog
        // callbacks.
        val selected = adapter.getSelectedItems()
        val certificates = dbManager.listCertificates()
        if (selected.isEmpty()) {
            CustomAlertDialog.showAlertDialogInfo(context, "Seleccione los documentos que desea firmar.")
            return
        }
        if (certificates.isEmpty()) {
            CustomAlertDialog.showAlertDialogInfo(context, "No hay certificados. Importe uno en la pantalla de certificados.")
            return
        }
        // Declared before assignment so that the item callback can dismiss the dialog that
        // showListDialog returns. It only runs on a tap, after the assignment.
        lateinit var dialog: AlertDialog
        dialog = showListDialog("Elija el certificado de firma", AdapterDialogCertificateSign(certificates, requireActivity()) { certificate, _ ->
            dialog.dismiss()
            CustomAlertDialog.showPasswordDialog(requireActivity(), "Contraseña del certificado ${certificate.alias}") { password ->
                startSigning(certificate, password, selected)
            }
        })
    }

    /**
     * A dialog with a title and a list; its close button dismisses it.
     */
    private fun showListDialog(title: String, listAdapter: RecyclerView.Adapter<*>): AlertDialog {
        val layout = LayoutInflater.from(context).inflate(R.layout.dialog_list, null)
        layout.findViewById<TextView>(R.id.tvtitle).text = title
        val rvDialogList = layout.findViewById<RecyclerView>(R.id.rvDialogList)
        rvDialogList.layoutManager = LinearLayoutManager(context)
        rvDialogList.adapter = listAdapter
        // Not cancelable, so the dialog closes only through the close button or a caller's own
        // dismiss.
        val dialog = AlertDialog.Builder(context, R.style.CustomAlertDialog).setView(layout).setCancelable(false).show()
        layout.findViewById<Button>(R.id.btnClose).setOnClickListener { dialog.dismiss() }
        return dialog
    }

    private fun startSigning(certificate: Certificate, password: String, documents: List<ImportedFile>) {
        // The certificate row points to its keystore by id. Without a matching keystore row there
        // is no file to sign with.
        val keyStore = dbManager.listKeyStore().firstOrNull { it.keystore_id == certificate.keystoreId }
        if (keyStore == null) {
            CustomAlertDialog.showAlertDialogError(context, "No se encontró el fichero del certificado ${certificate.alias}.")
            return
        }
        // The run state is reset before the service exists, so the answers of a previous run leave
        // nothing behind.
        signingCertificate = certificate
        documentsToSign.clear()
        documentsToSign.addAll(documents)
        signatureResults.clear()
        progressDialog = AndroidAppUtils.createProgressDialog(context, "Firma", "Firmando documentos...").apply { show() }
        // The answer arrives in onBackgroundServiceCreated. The certificateValid flag it brings is
        // not read there.
        BackgroundSignatureService.createWithoutValidate(
            BaseSignatureService::class.java, File(keyStore.keystore_path), password, certificate.alias, this
        )
    }

    override fun onBackgroundServiceCreated(
        mSignatureService: BackgroundSignatureService?,
        certificateValid: Boolean,
        result: Constants.AsyncResult?,
        errorMessage: String?,
        debugError: String?
    ) {
        activity?.runOnUiThread {
            // On failure only the progress dialog closes. The queue stays filled, but no document
            // is sent.
            if (result != Constants.AsyncResult.OK || mSignatureService == null) {
                progressDialog?.dismiss()
                CustomAlertDialog.showAlertDialogError(context, errorMessage, debugError)
                return@runOnUiThread
            }
            // PDF is signed on the device: an invisible signature without a time stamp
            val service = mSignatureService.signatureService
            // Installed before signNextDocument, so the first PDF already uses this signer.
            service.pdfSigner = PdfBoxSigner(service.signatureData, "Firma digital", null, null)
            signatureService = mSignatureService
            signNextDocument()
        }
    }

    /**
     * Signs the first document still to sign; its answer signs the next. Office files go to the
     * service, the rest to the SDK, which answers formats it does not take with its own error.
     */
    private fun signNextDocument() {
        val document = documentsToSign.firstOrNull()
        // An empty queue ends the run. The results are copied so that the next run's clear does
        // not change the list the dialog shows.
        if (document == null) {
            progressDialog?.dismiss()
            showListDialog("Resultado de la firma", AdapterDialog(ArrayList(signatureResults), requireActivity()))
            return
        }
        val file = File(document.importedFile_path)
        val format = Utils.getFormat(file)
        // Non-null here, because onBackgroundServiceCreated stores the service before the first
        // call.
        val service = signatureService!!
        when (format) {
            // Office files are sent to the service client, whose answer comes to onFileSigned.
            // Every other format goes to the SDK, whose answer comes to onFileSignedInBackground.
            // Both answers end in onDocumentSigned.
            ISignatureService.FileFormat.WORD, ISignatureService.FileFormat.EXCEL, ISignatureService.FileFormat.POWER_POINT ->
                serviceClient.signFile(service.signatureService.keyStore, service.signatureService.keyStorePassword, file, format)
            else -> service.signFile(Utils.FileToByteArray(file.absolutePath), format, false)
        }
    }

    /**
     * Saves a signed document beside its original, stores it with its signature row and records the
     * result; then goes on with the next document.
     */
    private fun onDocumentSigned(signedFile: ByteArray?, result: Constants.AsyncResult?, errorMessage: String?, debugError: String?) {
        activity?.runOnUiThread {
            // The head is the document just answered, since only one is in flight.
            val original = File(documentsToSign.removeAt(0).importedFile_path)
            if (result == Constants.AsyncResult.OK && signedFile != null) {
                val signed = File(Utils.generateSignedFilePath(original, Utils.getFormat(original)))
                Utils.SaveByteArray(signedFile, signed.absolutePath, true)
                // The signed copy becomes an imported document of its own and appears in the list.
                val signedId = addDocument(signed)
                // The signing time is stored as a string of epoch milliseconds and linked to the
                // signed document and the run's certificate.
                dbManager.insertFileSignature(System.currentTimeMillis().toString(), signedId, signingCertificate!!.certificate_id)
                signatureResults.add(ResultFileSignature(original, null, Constants.AsyncResult.OK))
            } else {
                // Only the parts that are not null are kept. An errorMessage "X" with a null
                // debugError gives "X". Both present gives "X\nY".
                signatureResults.add(ResultFileSignature(original, listOfNotNull(errorMessage, debugError).joinToString("\n"), Constants.AsyncResult.ERROR))
            }
            // The run goes on after a failure too, so one bad document does not stop the rest.
            signNextDocument()
        }
    }

    override fun onFileSignedInBackground(
        signedFile: ByteArray?,
        fileFormat: ISignatureService.FileFormat?,
        result: Constants.AsyncResult?,
        errorMessage: String?,
        debugError: String?
    ) {
        // Answer for documents signed by the SDK.
        onDocumentSigned(signedFile, result, errorMessage, debugError)
    }

    override fun onFileSigned(
        signedFile: ByteArray?,
        format: ISignatureService.FileFormat?,
        result: Constants.AsyncResult?,
        errorMessage: String?,
        debugError: String?
    ) {
        // Answer for Office documents signed through the service client.
        onDocumentSigned(signedFile, result, errorMessage, debugError)
    }

    /**
     * Validates a document's signatures: Office files through the service, the rest through the
     * SDK, which checks PDF on the device (each signer's certificate by the service).
     */
    override fun onValidateSignaturesPressed(item: SelectableImportedFile) {
        val file = File(item.importedFile_path)
        val format = Utils.getFormat(file)
        val fileData = Utils.FileToByteArray(file.absolutePath)
        // Catches only exceptions thrown while starting the validation. The results arrive later
        // in onSignaturesValidated.
        try {
            when (format) {
                ISignatureService.FileFormat.WORD, ISignatureService.FileFormat.EXCEL, ISignatureService.FileFormat.POWER_POINT ->
                    serviceClient.validateSignatures(fileData, format)
                else -> {
                    // A fresh service with only the PDF validator set. Its validator gets its own
                    // client, which reports to this fragment.
                    val service = BaseSignatureService()
                    service.pdfSignatureValidator = SpongyCastleValidator(AndroidAppUtils.createDigitalSignatureClient(requireContext(), this))
                    // The request code comes back in the five-argument onSignaturesValidated,
                    // which ignores it.
                    service.validateSignatures(fileData, format, this, REQUEST_VALIDATE_SIGNATURES)
                }
            }
        } catch (e: Exception) {
            CustomAlertDialog.showAlertDialogError(context, e.message)
        }
    }

    override fun onSignaturesValidated(
        validationInfo: MutableList<SignatureValidationInfo>?,
        result: Constants.AsyncResult?,
        errorMessage: String?,
        debugError: String?
    ) {
        activity?.runOnUiThread {
            // A null list counts as an error even when the result is OK.
            if (result != Constants.AsyncResult.OK || validationInfo == null) {
                CustomAlertDialog.showAlertDialogError(context, errorMessage, debugError)
            } else if (validationInfo.isEmpty()) {
                CustomAlertDialog.showAlertDialogInfo(context, "El documento no tiene firmas digitales.")
            } else {
                // One block per signature, separated by a blank line.
                CustomAlertDialog.showAlertDialogInfo(context, validationInfo.joinToString("\n\n") { describeSignature(it) })
            }
        }
    }

    override fun onSignaturesValidated(
        validationInfo: MutableList<SignatureValidationInfo>?,
        result: Constants.AsyncResult?,
        errorMessage: String?,
        debugError: String?,
        code: Int
    ) {
        // The validation answer from the SDK, with its request code dropped.
        onSignaturesValidated(validationInfo, result, errorMessage, debugError)
    }

    /**
     * The signer's name, whether the signature is valid and its certificate's status, or the error
     * that the SDK gave for it.
     */
    private fun describeSignature(info: SignatureValidationInfo): String {
        // The certificate bytes are parsed to get the subject CN. Without a certificate the signer
        // line is left out.
        val signer = info.certificate?.let {
            "Firmante: " + CertificateUtils.getSubjectCN(Utils.loadCertificate(it.inputStream())) + "\n"
        } ?: ""
        // An error takes the place of both statuses. A signer with an error shows only the name
        // and "Error: …".
        info.validationError?.let { return signer + "Error: " + it.errorMessage }
        // A null or UNKNOWN status shows as unknown, and so does the certificate status below.
        val signature = when (info.signatureStatus) {
            SignatureStatus.VALID -> "válida"
            SignatureStatus.INVALID -> "no válida"
            else -> "desconocida"
        }
        val certificate = when (info.certificateStatus) {
            ICertificateValidator.CertificateStatus.VALID -> "válido"
            ICertificateValidator.CertificateStatus.EXPIRED -> "caducado"
            ICertificateValidator.CertificateStatus.REVOKED -> "revocado"
            else -> "desconocido"
        }
        return signer + "Firma: $signature\nCertificado: $certificate"
    }

    /**
     * Tapping a document and its view button both open it through the adapter.
     */
    override fun onDocumentPressed(item: SelectableImportedFile) {
        adapter.onVisualizeDocPressed(item)
    }

    override fun onVisualizeDocPressed(item: SelectableImportedFile) {
        adapter.onVisualizeDocPressed(item)
    }

    override fun onItemSelected(item: SelectableImportedFile) {
        // The adapter keeps the selection
    }

    /**
     * Left empty: the validation answers come through onSignaturesValidated instead.
     */
    override fun onSignaturesValidatedInBackground(
        signatureValidationInfo: MutableList<SignatureValidationInfo>?,
        result: Constants.AsyncResult?,
        errorMessage: String?,
        debugError: String?,
        errorCode: Int
    ) {
        // Validation goes through BaseSignatureService directly
    }

    override fun onCertificateValidated(
        certificateStatus: ICertificateValidator.CertificateStatus?,
        result: Constants.AsyncResult?,
        errorMessage: String?,
        debugError: String?
    ) {
        // Not used here
    }

    override fun onVersionValidated(isVersionValid: Boolean?, result: Constants.AsyncResult?, errorMessage: String?, debugError: String?) {
        // Not used here
    }

    companion object {
        /**
         * The import code is matched in onActivityResult.
         */
        const val REQUEST_IMPORT_DOCUMENT = 2
        /**
         * Passed to the service and handed back with the validation result.
         */
        const val REQUEST_VALIDATE_SIGNATURES = 3
    }
}
