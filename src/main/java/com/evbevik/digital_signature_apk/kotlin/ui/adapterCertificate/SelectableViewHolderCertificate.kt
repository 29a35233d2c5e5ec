/*
 * Holds the views of one certificate row and turns a tap on its check box into a selection change.
 * The click handler reads mItem, so the adapter must assign it during binding before any tap. The
 * new state is written through setChecked and then reported to the listener.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.adapterCertificate

import android.graphics.Color
import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evbevik.digital_signature_apk.R

class SelectableViewHolderCertificate(view: View, var importedCertificateSelectedListener: OnItemSelectedListener) :
    RecyclerView.ViewHolder(view) {

    lateinit var mItem: SelectableCertificate
    var checkCertificate: CheckedTextView
    var tvcertificateName: TextView
    var ivCertificateType:ImageView
    var layout_dialoginfoCertif:LinearLayout


    init {
        checkCertificate = view.findViewById(R.id.checkCertificate)
        layout_dialoginfoCertif=view.findViewById(R.id.layout_dialoginfoCertif)
        ivCertificateType = view.findViewById(R.id.ivCertificateType)
        tvcertificateName = view.findViewById(R.id.tvcertificateName)

        // In multi-selection a tap on a selected row unselects it; in every other case, including
        // each tap in single mode, the row becomes selected.
        checkCertificate.setOnClickListener {
            if (mItem.isSelected && itemViewType == MULTI_SELECTION) {
                setChecked(false)
            } else {
                setChecked(true)
            }
            importedCertificateSelectedListener.onItemSelected(mItem)
        }
    }

    /**
     * Keeps view and model in step: a selected row gets a white background and is checked, and an
     * unselected row has no background and is unchecked.
     */
    fun setChecked(value: Boolean) {
        if(value){
            checkCertificate.setBackgroundColor(Color.WHITE);
        }else{
            checkCertificate.setBackground(null);
        }
        mItem.isSelected = value
        checkCertificate.isChecked = value
    }

    interface OnItemSelectedListener {
        fun onItemSelected(item: SelectableCertificate)
    }

    companion object {
        /**
         * The adapter returns these values as view types.
         */
        const val MULTI_SELECTION = 2
        const val SINGLE_SELECTION = 1
    }
}
