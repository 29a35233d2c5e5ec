/*
 * Pairs a new ImportedFile built from another one's id, name and path with a mutable selection
 * flag.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.adapterDoc

import com.evbevik.digital_signature_apk.kotlin.ui.model.ImportedFile

class SelectableImportedFile(importedFile: ImportedFile, var isSelected: Boolean): ImportedFile(importedFile.importedFile_id, importedFile.importedFile_name, importedFile.importedFile_path){
}
