/*
 * Shows a list of items as checkable rows in a RecyclerView, in either single or multi selection
 * mode. Each input Item is wrapped in an unselected SelectableItem, and the holders bind to these
 * wrappers. When a row is clicked, the holder updates the wrapper and calls back into this
 * adapter. In single mode, the adapter then clears every other selection and refreshes. It then
 * forwards the click to the outer listener.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.adapterPrueba

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.kotlin.ui.adapterPrueba.SelectableViewHolder.OnItemSelectedListener

class SelectableAdapter(
    var listener: OnItemSelectedListener,
    items: List<Item>,
    private var isMultiSelectionEnabled: Boolean
) :
    RecyclerView.Adapter<SelectableViewHolder>(), OnItemSelectedListener {
    /**
     * One wrapper per input item, in the same order, so adapter positions index straight into this
     * list.
     */
    private val mValues: MutableList<SelectableItem>

    init {
        mValues = ArrayList()
        for (item in items) {
            this.mValues.add(SelectableItem(item, false))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.checked_item, parent, false)
        return SelectableViewHolder(view, this)

    }

    override fun onBindViewHolder(holder: SelectableViewHolder, position: Int) {
        val item = mValues[position]
        val text = item.name
        holder.textView.text = text

        // Picks the theme's multiple-choice or single-choice indicator so the check mark matches
        // the mode.
        if (isMultiSelectionEnabled) {
            val mCheckTypedValue = TypedValue()
            holder.textView.context.theme
                .resolveAttribute(
                    android.R.attr.listChoiceIndicatorMultiple, mCheckTypedValue, true
                )

            // The attribute resolves to a drawable resource id, which is used as the check mark.
            val idRes = mCheckTypedValue.resourceId
            holder.textView.setCheckMarkDrawable(idRes)
        } else {
            val mCheckTypedValue = TypedValue()
            holder.textView.context.theme
                .resolveAttribute(
                    android.R.attr.listChoiceIndicatorSingle, mCheckTypedValue, true
                )

            val idRes = mCheckTypedValue.resourceId
            holder.textView.setCheckMarkDrawable(idRes)
        }

        // mItem must be set before setChecked, because setChecked writes mItem.isSelected; a
        // recycled holder then shows the stored state rather than its old row's state.
        holder.mItem = item
        holder.setChecked(holder.mItem.isSelected)
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    /**
     * Returns the SelectableItem wrappers, not the Item objects passed to the constructor; a fresh
     * list is built on each read.
     */
    val selectedItems: List<Item>
        get() {
            val selectedItems: MutableList<Item> = ArrayList()

            for (item in mValues) {
                if (item.isSelected) {
                    selectedItems.add(item)
                }
            }
            return selectedItems
        }

    /**
     * The holder reads this through itemViewType to decide whether a click on a selected row
     * unchecks it.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isMultiSelectionEnabled) {
            SelectableViewHolder.MULTI_SELECTION
        } else {
            SelectableViewHolder.SINGLE_SELECTION
        }
    }

    /**
     * The holder has already set the clicked item's flag. For example, in single mode with A
     * selected, clicking C sets C, clears A here, and selectedItems gives [C].
     */
    override fun onItemSelected(item: SelectableItem) {
        if (!isMultiSelectionEnabled) {
            // Since selection is single, lets deselect all the other
            // checked elements

            for (_item in mValues) {
                if (_item != item && _item.isSelected) {
                    _item.isSelected = false
                } else if (_item == item) {
                    if (item.isSelected) {
                        _item.isSelected = true
                    }
                }
            }

            // This redraws every row so that cleared items lose their check mark and background.
            this.notifyDataSetChanged()
        }
        // The outer listener is called in both modes, after any clearing.
        listener.onItemSelected(item)
    }
}
