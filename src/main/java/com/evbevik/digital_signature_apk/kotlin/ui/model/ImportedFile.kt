/*
 * Holds an imported file's id, name and path; open so subclasses can extend it.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.model

open class ImportedFile (
    val importedFile_id: Int,
    val importedFile_name: String,
    val importedFile_path: String
)
