/*
 * Backs a RecyclerView list of imported documents whose rows can be checked in single- or
 * multi-selection mode. Each ImportedFile is copied into an unselected SelectableImportedFile in
 * mValues, which holds all selection state, and view holders write into these same objects. The
 * adapter registers itself as each holder's listener. Selection clicks get the single-choice rule
 * applied here before being forwarded, validate and document clicks pass straight to the outer
 * listener, and visualize clicks are handled here by opening an external viewer. Callers change
 * the list through the add, remove and check-all methods, which redraw all rows after a change.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.adapterDoc

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.evbevik.common_digital_signature_sdk.service.ISignatureService
import com.evbevik.common_digital_signature_sdk.util.Utils
import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.kotlin.ui.model.ImportedFile
import com.evbevik.digital_signature_apk.util.AndroidAppUtils

import java.io.File

/**
 * isMultiSelectionEnabled is fixed at construction and decides the view type, the check-mark style
 * and whether onItemSelected clears other selections.
 */
class SelectableDocAdapter(var listener: SelectableViewHolderDoc.ViewHolderDocListener, items: ArrayList<ImportedFile>, private var isMultiSelectionEnabled: Boolean, var context: Context) :
    RecyclerView.Adapter<SelectableViewHolderDoc>(), SelectableViewHolderDoc.ViewHolderDocListener {

    private val mValues: ArrayList<SelectableImportedFile> = ArrayList()

    init {
        for (item in items) {
            mValues.add(
                SelectableImportedFile(item, false)
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableViewHolderDoc {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.fragment_docimport_cardview, parent, false)
        return SelectableViewHolderDoc(view, this)
    }

    override fun onBindViewHolder(holder: SelectableViewHolderDoc, position: Int) {
        val item = mValues[position]
        holder.tvFileName.text = item.importedFile_name

        // The file-type icon comes from the path of item.
        when (Utils.getFormat(File(item.importedFile_path))) {
            ISignatureService.FileFormat.PDF -> {
                holder.ivFileType.setImageDrawable(AndroidAppUtils.getVectorDrawable(context, R.drawable.ic_pdf_drawable, null))
            }
            ISignatureService.FileFormat.EXCEL -> {
                holder.ivFileType.setImageDrawable(AndroidAppUtils.getVectorDrawable(context, R.drawable.ic_excel_drawable, null))
            }
            ISignatureService.FileFormat.WORD -> {
                holder.ivFileType.setImageDrawable(AndroidAppUtils.getVectorDrawable(context, R.drawable.ic_word_drawable, null))
            }
            ISignatureService.FileFormat.POWER_POINT -> {
                holder.ivFileType.setImageDrawable(AndroidAppUtils.getVectorDrawable(context, R.drawable.ic_power_point_drawable, null))
            }
            else -> {
                // Any other format sets no icon here; the value of this branch is discarded.
                ISignatureService.FileFormat.UNKNOWN
            }
        }
        // The theme's standard check-box or radio-button indicator is resolved on each bind, so
        // the row's mark matches the selection mode.
        if (isMultiSelectionEnabled) {
            val value = TypedValue()
            holder.checkTextFileName.context.theme.resolveAttribute(
                android.R.attr.listChoiceIndicatorMultiple, value, true
            )
            val checkMarkDrawableResId = value.resourceId
            holder.checkTextFileName.setCheckMarkDrawable(checkMarkDrawableResId)
        } else {
            val value = TypedValue()
            holder.checkTextFileName.context.theme.resolveAttribute(
                android.R.attr.listChoiceIndicatorSingle, value, true
            )
            val checkMarkDrawableResId = value.resourceId
            holder.checkTextFileName.setCheckMarkDrawable(checkMarkDrawableResId)
        }
        // mItem must be assigned before setChecked, which writes mItem.isSelected; this also ties
        // the holder's later clicks to this model object.
        holder.mItem = item
        holder.setChecked(holder.mItem.isSelected)
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Returns the wrapper objects themselves, typed as ImportedFile, in list order; empty when
     * nothing is selected.
     */
    fun getSelectedItems(): ArrayList<ImportedFile> {
        val selectedItems: ArrayList<ImportedFile> = ArrayList()
        for (item in mValues) {
            if (item.isSelected)
                selectedItems.add(item)
        }
        return selectedItems
    }

    /**
     * The holder reads this through itemViewType to decide whether clicking a checked row unchecks
     * it.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isMultiSelectionEnabled)
            SelectableViewHolderDoc.MULTI_SELECTION
        else
            SelectableViewHolderDoc.SINGLE_SELECTION
    }

    /**
     * In single-selection mode every other selected element is cleared and all rows are redrawn,
     * so at most one stays selected. For example, with A selected and B clicked, A becomes false
     * and B keeps the true the holder set. Both modes then forward the item.
     */
    override fun onItemSelected(item: SelectableImportedFile) {
        if (!isMultiSelectionEnabled) {
            for (element in mValues) {
                if (element != item && element.isSelected)
                    element.isSelected = false
                else if (element == item && item.isSelected)
                    element.isSelected = true
            }
            notifyDataSetChanged()
        }
        listener.onItemSelected(item)
    }

    override fun onValidateSignaturesPressed(item: SelectableImportedFile) {
        listener.onValidateSignaturesPressed(item)
    }

    override fun onDocumentPressed(item: SelectableImportedFile) {
        listener.onDocumentPressed(item)
    }

    /**
     * Maps the file's format to a MIME type; an empty type means no viewer is tried and a toast is
     * shown instead.
     */
    override fun onVisualizeDocPressed(item: SelectableImportedFile) {
        val file = File(item.importedFile_path)
        val mimeType: String = when (Utils.getFormat(file)) {
            ISignatureService.FileFormat.PDF -> {
                "application/pdf"
            }
            ISignatureService.FileFormat.EXCEL -> {
                "application/vnd.ms-excel"
            }
            ISignatureService.FileFormat.WORD -> {
                "application/msword"
            }
            ISignatureService.FileFormat.POWER_POINT -> {
                "application/vnd.ms-powerpoint"
            }
            ISignatureService.FileFormat.UNKNOWN -> ""
            else -> ""
        }
        if (mimeType.isNotEmpty()) {
            // The content URI comes from the FileProvider registered as the package name plus
            // ".provider", and the read grant lets the receiving app open it.
            val uri = FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", file)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, mimeType)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                // If no installed app handles this MIME type, a toast is shown instead of an
                // exception escaping.
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "No se encontró ninguna aplicación que pueda abrir el documento.", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(context, "La visualización del formato del documento no está soportada.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Removes only the first element with the given id and redraws; for example, ids [3, 5, 5]
     * with 5 leave [3, 5]. An unknown id changes nothing and triggers no redraw.
     */
    fun removeImportedFile(importedFile_id: Int) {
        var haRemovido = false
        var i = 0
        while (i < mValues.size) {
            if ((mValues[i]?.importedFile_id == importedFile_id) && (!haRemovido)) {
                mValues.removeAt(i)
                notifyDataSetChanged()
                haRemovido = true
            }
            i++
        }
    }

    /**
     * Appends an unselected copy without checking for duplicates; checkHasRepeatPath is the
     * separate check.
     */
    fun addDocument(documentToAdd: ImportedFile){
        mValues.add(
            SelectableImportedFile(documentToAdd, false)
        )
        notifyDataSetChanged()
    }

    /**
     * True only when a stored path string equals dirFile.absolutePath exactly; false for an empty
     * list.
     */
    fun checkHasRepeatPath(dirFile: File): Boolean {
        val repeatPathExists: Boolean = mValues.any { it.importedFile_path == dirFile.absolutePath }
        return repeatPathExists
    }

    fun checkAllItems() {
        for (element in mValues) {
            element.isSelected = true
        }
        notifyDataSetChanged()
    }

    /**
     * Clears every selection regardless of mode; the result is always true.
     */
    fun unCheckAllItems(): Boolean {
        for (element in mValues) {
            element.isSelected = false
        }
        notifyDataSetChanged()
        return true
    }

    /**
     * Derives each element's format from its path, stopping at the first selected one of
     * searchedFormat; false when none matches.
     */
    fun hasSelectedFileOfFormat(searchedFormat: ISignatureService.FileFormat): Boolean {
        val index = mValues.indexOfFirst {
            val format = Utils.getFormat(File(it.importedFile_path))
            it.isSelected && format == searchedFormat
        }
        return index != -1
    }

}
