/*
 * Pairs a certificate status id with its name, compared by value.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.model

data class CertificateStatus(
    val certificateStatus_id: Int,
    val certificateStatus_name: String
)
