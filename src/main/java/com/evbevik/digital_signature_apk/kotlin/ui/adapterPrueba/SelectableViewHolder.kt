/*
 * Binds one checkable text row to a SelectableItem. A click unchecks an already selected row only
 * in multi selection mode; otherwise it checks the row. The click then reports the item to the
 * listener, which is the adapter. setChecked keeps the item's flag, the check mark and the white
 * background in step.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.adapterPrueba

import android.graphics.Color
import android.view.View
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import com.evbevik.digital_signature_apk.R

class SelectableViewHolder(view: View, var itemSelectedListener: OnItemSelectedListener) :
    RecyclerView.ViewHolder(view) {

    lateinit var mItem: SelectableItem
    var textView: CheckedTextView

    interface OnItemSelectedListener {
        fun onItemSelected(item: SelectableItem)
    }

    /**
     * A null background removes the white highlight from unchecked rows.
     */
    fun setChecked(value: Boolean) {
        if (value) {
            textView.setBackgroundColor(Color.WHITE)
        } else {
            textView.background = null
        }
        mItem.isSelected = value
        textView.isChecked = value
    }

    init {
        textView = view.findViewById(R.id.checked_text_item)
        textView.setOnClickListener {
            // In single mode, clicking a selected row leaves it selected.
            if (mItem.isSelected && itemViewType == MULTI_SELECTION) {
                setChecked(false)
            } else {
                setChecked(true)
            }

            itemSelectedListener.onItemSelected(mItem)
        }
    }

    companion object {
        const val SINGLE_SELECTION = 1
        const val MULTI_SELECTION = 2
    }
}
