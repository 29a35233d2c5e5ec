/*
 * Holds observable state for document management: a list of imported files, plus a chosen file
 * name and path, both typed as File, that screens can set and observe.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evbevik.digital_signature_apk.kotlin.ui.model.ImportedFile
import java.io.File

class ManageDocViewModel : ViewModel() {
    val filesEntries = MutableLiveData<ArrayList<ImportedFile>>()

    fun getfilesEntry() {
        for (item in ArrayList<ArrayList<ImportedFile>>()) {
        }
    }

    var fileName = MutableLiveData<File>()
    var filePath = MutableLiveData<File>()
}
