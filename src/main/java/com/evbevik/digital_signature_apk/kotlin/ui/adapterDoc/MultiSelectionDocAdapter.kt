/*
 * Lists imported files as tappable cards in a RecyclerView, each with the file's name and a format
 * icon. Binding reads the entry at the given position from mDataList, and getItemCount reads the
 * same list. Tapping a card's linearDoc shows a Toast built from that entry using the context
 * given to the constructor. removeImportedFile deletes an entry by id and redraws every row.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.adapterDoc

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.evbevik.common_digital_signature_sdk.service.ISignatureService
import com.evbevik.common_digital_signature_sdk.util.Utils
import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.kotlin.ui.model.ImportedFile

import java.io.File

/**
 * Row count, name, icon and click text all come from mDataList.
 */
class MultiSelectionDocAdapter(
    private var mDataList: ArrayList<ImportedFile>,
    var context: Context
) : RecyclerView.Adapter<MultiSelectionDocAdapter.MultiViewHolder>() {


    /**
     * Holds the label, the icon and linearDoc, the layout that takes the tap.
     */
    inner class MultiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvfileName: TextView = itemView.findViewById(R.id.checkTextFileName)
        var ivFileType: ImageView = itemView.findViewById(R.id.ivFileType)
        var linearDoc: LinearLayout = itemView.findViewById(R.id.linearDoc)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultiViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.fragment_docimport_cardview, parent, false)
        return MultiViewHolder(view)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onBindViewHolder(multiViewholder: MultiViewHolder, position: Int) {
        // The format comes from Utils for a File at importedFile_path and drives only the icon.
        // The label is importedFile_name, so a file can show one name while its path sets the
        // icon.
        val fileFormat: ISignatureService.FileFormat = Utils.getFormat(File(mDataList[position].importedFile_path))
        multiViewholder.tvfileName.text = mDataList[position].importedFile_name

        // Unmatched formats set no image, so the view keeps its current one.
        when (fileFormat) {
            ISignatureService.FileFormat.PDF -> multiViewholder.ivFileType.setImageResource(R.drawable.ic_pdf)
            ISignatureService.FileFormat.EXCEL -> multiViewholder.ivFileType.setImageResource(R.drawable.ic_excel)
            ISignatureService.FileFormat.WORD -> multiViewholder.ivFileType.setImageResource(R.drawable.ic_word)
            ISignatureService.FileFormat.POWER_POINT -> multiViewholder.ivFileType.setImageResource(R.drawable.ic_point)
            else -> {}
        }


        // The listener keeps the position from this bind and shows the adapter's entry at that
        // position when tapped.
        multiViewholder.linearDoc.setOnClickListener {
            // The message joins the fixed text with the entry's own string form, so what appears
            // depends on how ImportedFile turns itself into a string.
            Toast.makeText(context, "Position clicked: "+ mDataList[position], Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Counts from the same list that binding indexes, so a removal changes both at once.
     */
    override fun getItemCount(): Int {
        return mDataList.size
    }

    /**
     * Stops at the first entry with a matching importedFile_id and removes only that one. When no
     * id matches, nothing changes and no redraw is asked for. Removal changes the caller's list as
     * well, because mDataList is that same list object.
     */
    fun removeImportedFile(importedFile_id: Int) {
        var isFound = false
        var i = 0
        while (i < mDataList.size && !isFound) {
            if (mDataList[i].importedFile_id == importedFile_id) {
                mDataList.removeAt(i)
                notifyDataSetChanged()
                isFound = true
            }
            i++
        }
    }

}
