/*
 * Shows imported files as cards in a RecyclerView, each with the file's name and an icon picked
 * from its format. onCreateViewHolder inflates a card, onBindViewHolder fills it from the entry at
 * that position, and getItemCount reads the same list, so mDataList is the one piece of shared
 * state. removeImportedFile deletes an entry by id and then redraws every row.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.adapterDoc

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evbevik.common_digital_signature_sdk.service.ISignatureService
import com.evbevik.common_digital_signature_sdk.util.Utils
import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.kotlin.ui.model.ImportedFile

import java.io.File

/**
 * Row count, name and icon all come from mDataList.
 */
class ManageDocAdapter(
    private var mDataList: ArrayList<ImportedFile>,
    var context: Context
) : RecyclerView.Adapter<ManageDocAdapter.MyViewHolder>() {

    /**
     * Looks up the name label and the icon once per inflated card, so each later bind reuses them
     * without searching the view again.
     */
    inner class MyViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        internal var checkTextFileName: TextView = itemView.findViewById(R.id.checkTextFileName)
        internal var ivFileType: ImageView = itemView.findViewById(R.id.ivFileType)

    }


    @SuppressLint("NotifyDataSetChanged", "UseCompatLoadingForDrawables")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_docimport_cardview, parent, false)

        return MyViewHolder(itemView)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The icon follows the format Utils reports for a File built from importedFile_path, while
        // the label shows importedFile_name; a path Utils reads as PDF gets ic_pdf.
        val fileFormat: ISignatureService.FileFormat = Utils.getFormat(File(mDataList[position].importedFile_path))
        holder.checkTextFileName.text = mDataList[position].importedFile_name

        // Any format other than these four sets no image, so the view keeps whatever image it
        // already holds.
        when (fileFormat) {
            ISignatureService.FileFormat.PDF -> holder.ivFileType.setImageResource(R.drawable.ic_pdf)
            ISignatureService.FileFormat.EXCEL -> holder.ivFileType.setImageResource(R.drawable.ic_excel)
            ISignatureService.FileFormat.WORD -> holder.ivFileType.setImageResource(R.drawable.ic_word)
            ISignatureService.FileFormat.POWER_POINT -> holder.ivFileType.setImageResource(R.drawable.ic_point)
            else -> {

            }
        }

    }

    override fun getItemCount(): Int {
        return mDataList.size
    }

    /**
     * Removes only the first entry whose importedFile_id matches, since isFound ends the loop
     * there and later duplicates stay. With no match the list is left as it is and no redraw
     * happens. mDataList is the list object the caller passed in, so the caller's list loses the
     * entry too.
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
