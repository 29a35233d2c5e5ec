/*
 * Collects stateless Android helpers: display and version lookups, drawable tinting, building the
 * signature-service client, copying picked content into private storage, loading X.509
 * certificates, CRLs and trust anchors from assets, and building alert dialogs. The asset loaders
 * parse every file in a folder with an X.509 CertificateFactory, and loadAnchors builds on
 * loadCertificates. createDigitalSignatureClient combines the service URL resource with
 * loadCertificate and getVersionCode.
 */
package com.evbevik.digital_signature_apk.util

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Size
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.evbevik.android_digital_signature_sdk.util.AndroidByteArrayToBase64TypeAdapter
import com.evbevik.common_digital_signature_sdk.rest.client.DigitalSignatureClient
import com.evbevik.common_digital_signature_sdk.util.ServiceClient
import com.evbevik.common_digital_signature_sdk.util.Utils
import com.evbevik.digital_signature_apk.R
import java.io.File
import java.io.FileOutputStream
import java.security.cert.CertificateFactory
import java.security.cert.TrustAnchor
import java.security.cert.X509CRL
import java.security.cert.X509Certificate

object AndroidAppUtils {

    /**
     * Tamaño de la pantalla en píxeles.
     */
    fun getDisplayResolution(context: Context): Size? {
        val metrics = context.resources.displayMetrics
        return Size(metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * El versionCode del manifiesto.
     */
    @Suppress("DEPRECATION")
    fun getVersionCode(context: Context): Int {
        // Reads the deprecated int versionCode field, which is why the deprecation warning is
        // suppressed.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }

    /**
     * El drawable, teñido con el color indicado si no es nulo.
     */
    fun getVectorDrawable(context: Context, drawableRes: Int, colorRes: Int?): Drawable? {
        val drawable = AppCompatResources.getDrawable(context, drawableRes) ?: return null
        if (colorRes == null) return drawable
        // wrap makes the drawable tintable on older platforms, and mutate gives it its own state,
        // so the tint does not reach other drawables loaded from the same resource.
        val tinted = DrawableCompat.wrap(drawable).mutate()
        DrawableCompat.setTint(tinted, ContextCompat.getColor(context, colorRes))
        return tinted
    }

    /**
     * A client of the signature service at the app's service address, pinning the service's
     * certificate and naming this app's version.
     */
    fun createDigitalSignatureClient(context: Context, listener: DigitalSignatureClient.RestSignatureListener): DigitalSignatureClient {
        return DigitalSignatureClient(
            context.getString(R.string.service_url),
            loadCertificate("ssl_certificates/softel_ssl_certificate.crt", context),
            AndroidByteArrayToBase64TypeAdapter(),
            ServiceClient(ServiceClient.ClientType.MOBILE, getVersionCode(context)),
            listener
        )
    }

    /**
     * Where an imported file is kept: the app's own files, under the picked file's name.
     */
    fun getImportDestination(context: Context, uri: Uri): File {
        // The URI's last path segment, or a fixed fallback name, is used only when the provider
        // gives no display name.
        var name = uri.lastPathSegment ?: "importado"
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) name = cursor.getString(0)
        }
        // File(name).name keeps only the last path component, so a display name such as a/b.pdf
        // becomes b.pdf directly inside filesDir; importing the same name twice gives the same
        // File.
        return File(context.filesDir, File(name).name)
    }

    /**
     * Copies the picked content into the given file.
     */
    fun copyToFile(context: Context, uri: Uri, destination: File) {
        // A null stream fails at the !! operator. Both streams are closed by use even if the copy
        // fails, and FileOutputStream truncates any existing file before writing.
        context.contentResolver.openInputStream(uri)!!.use { input ->
            FileOutputStream(destination).use { output -> Utils.copyInputStreamToOutputStream(input, output) }
        }
    }

    /**
     * Parses each file in the folder as one CRL; a null listing fails at files!!, an empty folder
     * returns an empty list, and a file that is not a CRL makes the whole call throw.
     */
    fun loadCRLs(assetFolder: String,context: Context): List<X509CRL> {

        val certificateFactory = CertificateFactory.getInstance("X.509")

        val crls = mutableListOf<X509CRL>()

        val assetManager = context.assets
        val files = assetManager.list(assetFolder)
        for (file in files!!) {
            val inputStream = assetManager.open("$assetFolder/$file")
            val x509crl = certificateFactory.generateCRL(inputStream) as X509CRL
            crls.add(x509crl)
            inputStream.close()
        }

        return crls
    }

    /**
     * Follows the same pattern as loadCRLs, but each file must hold a certificate, and only the
     * first certificate in a file is read.
     */
    fun loadCertificates(assetFolder: String,context: Context): List<X509Certificate> {

        val certificateFactory = CertificateFactory.getInstance("X.509")

        val certificates = mutableListOf<X509Certificate>()

        val assetManager = context.assets
        val files = assetManager.list(assetFolder)
        for (file in files!!) {
            val inputStream = assetManager.open("$assetFolder/$file")
            val certificate = certificateFactory.generateCertificate(inputStream)
            val x509Certificate = certificate as X509Certificate
            certificates.add(x509Certificate)
            inputStream.close()
        }

        return certificates
    }

    /**
     * Each anchor is built with null name constraints, and the HashSet keeps no particular order
     * of the asset files.
     */
    fun loadAnchors(assetFolder: String, context: Context): Set<TrustAnchor> {

        val trustedCertificateList = loadCertificates(assetFolder, context)

        val trustAnchors = HashSet<TrustAnchor>()
        for (certificate in trustedCertificateList) {
            val trustAnchor = TrustAnchor(certificate,null)
            trustAnchors.add(trustAnchor)
        }

        return trustAnchors
    }

    /**
     * Reads one certificate from an asset path; a null path fails at path!!, and a missing asset
     * makes open throw.
     */
    fun loadCertificate(path: String?, context: Context): X509Certificate {

        val certificateFactory = CertificateFactory.getInstance("X.509")

        val assetManager = context.assets
        val inputStream = assetManager.open(path!!)
        val certificate = certificateFactory.generateCertificate(inputStream) as X509Certificate
        inputStream.close()

        return certificate
    }

    /**
     * Shows the dialog at once, with a single Aceptar button that only dismisses it; the context
     * must be able to host a window, such as an activity.
     */
    fun createMessageDialog(context: Context?,title:String?,message:String?){
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton("Aceptar") { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Builds the dialog but does not show it; the caller must show and dismiss it, because
     * setCancelable(false) blocks the back button and taps outside the dialog.
     */
    fun createProgressDialog(context: Context?, title: String?, message: String?): AlertDialog {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
            .setCancelable(false)
        val inflater = LayoutInflater.from(context)
        // Inflating with a null parent means layout parameters on the root of layout_progress are
        // not applied.
        val dialogView = inflater.inflate(R.layout.layout_progress, null)
        val messageTextView = dialogView.findViewById<TextView>(R.id.messageTextView)
        messageTextView.text = message
        builder.setView(dialogView)
        return builder.create()
    }

}
