/*
 * Holds a certificate's display data and its keystore and status links as plain values. Every
 * constructor field defaults to -1 or an empty string when omitted. create reads the issuer and
 * subject CN and both validity bounds from an X509Certificate through CertificateUtils. It copies
 * the caller's id, alias, keystore id and status id unchanged.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.model

import com.evbevik.android_digital_signature_sdk.util.CertificateUtils

import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate

open class Certificate(
    val certificate_id: Int = -1,
    val issuer_CN: String = "",
    val subject_CN: String = "",
    val alias: String = "",
    val certificate_validFrom: Long = -1,
    val certificate_validUntil: Long = -1,
    val keystoreId: Int = -1,
    val certificateStatusId: Int = -1
) {

    companion object {
        /**
         * Lets Java callers catch CertificateEncodingException from this factory.
         */
        @Throws(CertificateEncodingException::class)
        fun create(
            certificate_id: Int,
            certificate: X509Certificate,
            alias: String,
            keystoreId: Int,
            certificateStatusId: Int
        ): Certificate {
            val issuerCN = CertificateUtils.getIssuerCN(certificate)
            val subjectCN = CertificateUtils.getSubjectCN(certificate)
            // Both validity bounds are stored as Long values, as CertificateUtils returns them.
            val certificate_validFrom = CertificateUtils.getDataValidFrom(certificate)
            val certificate_validUntil = CertificateUtils.getDateUntil(certificate)

            return Certificate(
                certificate_id,
                issuerCN,
                subjectCN,
                alias,
                certificate_validFrom,
                certificate_validUntil,
                keystoreId,
                certificateStatusId
            )
        }

    }
}
