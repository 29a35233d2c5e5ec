/*
 * Wraps a Certificate with a mutable selection flag by copying its eight fields into a new
 * Certificate instance, so the wrapped object itself is left unchanged.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.adapterCertificate

import com.evbevik.digital_signature_apk.kotlin.ui.model.Certificate

class SelectableCertificate (
    certificate: Certificate,
    var isSelected:Boolean
): Certificate(
    certificate.certificate_id,
    certificate.issuer_CN,
    certificate.subject_CN,
    certificate.alias,
    certificate.certificate_validFrom,
    certificate.certificate_validUntil,
    certificate.keystoreId,
    certificate.certificateStatusId
)
