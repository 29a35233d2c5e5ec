/*
 * Links an imported file to a certificate with a signing time stored as Long.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.model

data class FileSignature(
    val importedFileId: Int,
    val certificateId: Int,
    val fileSignature_date: Long
)
