/*
 * Holds one document card row: views are looked up once, and four click listeners report the bound
 * mItem to viewHolderListener, which the adapter supplies as itself. A check click updates the row
 * and the model flag through setChecked before reporting. mItem is lateinit and is assigned only
 * in onBindViewHolder, so the listeners and setChecked depend on binding having happened first.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.adapterDoc

import android.graphics.Color
import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evbevik.digital_signature_apk.R

/**
 * View holder for a selectable imported document card
 */
class SelectableViewHolderDoc(view: View, var viewHolderListener: ViewHolderDocListener) :
    RecyclerView.ViewHolder(view) {

    /**
     * Callbacks for the four tappable parts of a card; the adapter implements them and forwards
     * them to an outer implementation.
     */
    interface ViewHolderDocListener {
        fun onItemSelected(item: SelectableImportedFile)

        fun onValidateSignaturesPressed(item: SelectableImportedFile)

        fun onDocumentPressed(item: SelectableImportedFile)

        fun onVisualizeDocPressed(item: SelectableImportedFile)
    }

    var ivValidateSignatures: ImageView = view.findViewById(R.id.ivValidateSignatures)
    var visualizeDocImageView: ImageView = view.findViewById(R.id.visualizeDocImageView)
    var tvFileName: TextView = view.findViewById(R.id.tvFileName)
    var checkTextFileName: CheckedTextView = view.findViewById(R.id.checkTextFileName)
    var ivFileType: ImageView = view.findViewById(R.id.ivFileType)
    lateinit var mItem: SelectableImportedFile
    var lytDoc: LinearLayout = view.findViewById(R.id.linearDoc)

    init {
        checkTextFileName.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only an already checked multi-selection row is unchecked; in single-selection
                // mode a click always checks, so tapping the chosen row again does not clear it.
                if (mItem.isSelected && itemViewType == MULTI_SELECTION)
                    setChecked(false)
                else
                    setChecked(true)
                viewHolderListener.onItemSelected(mItem)
            }
        })

        ivValidateSignatures.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                viewHolderListener.onValidateSignaturesPressed(mItem)
            }
        })

        lytDoc.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                viewHolderListener.onDocumentPressed(mItem)
            }
        })

        visualizeDocImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                viewHolderListener.onVisualizeDocPressed(mItem)
            }
        })

    }

    /**
     * Keeps the background, the model flag and the check mark in step, with a white background
     * only when checked. Writing mItem.isSelected lets the choice survive view recycling and reach
     * getSelectedItems.
     */
    fun setChecked(value: Boolean) {
        if (value)
            checkTextFileName.setBackgroundColor(Color.WHITE)
        else
            checkTextFileName.background = null

        mItem.isSelected = value
        checkTextFileName.isChecked = value
    }

    companion object {
        /**
         * Returned by the adapter's getItemViewType and compared with itemViewType on a check
         * click.
         */
        const val SINGLE_SELECTION = 1
        const val MULTI_SELECTION = 2
    }
}
