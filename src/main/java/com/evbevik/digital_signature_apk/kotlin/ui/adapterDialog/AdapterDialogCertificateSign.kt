/*
 * Lists certificates by alias, each with the same type icon, and reports a tapped row to the
 * caller through onItemClicked with that certificate and its position. The callback reaches each
 * holder when the holder is created. Every bind then sets a fresh row listener that captures the
 * bound certificate and position, replacing the one set when the holder was built.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.adapterDialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.kotlin.ui.model.Certificate

/** @RecyclerView adapter que muestra la lista de certificados. **/
class AdapterDialogCertificateSign(
    private var mDataList : ArrayList<Certificate>,
    var context: Context,
    val onItemClicked: (item: Certificate, position: Int) -> Unit
    ) : RecyclerView.Adapter<AdapterDialogCertificateSign.MyViewHolder>() {

    inner class MyViewHolder (
        itemView: View,
        onItemClicked: (item: Certificate, position: Int) -> Unit
        ): RecyclerView.ViewHolder(itemView) {
        internal var tvcertificateName: TextView = itemView.findViewById(R.id.tvcertificateName)
        internal var ivCertificateType : ImageView = itemView.findViewById(R.id.ivCertificateType)

        /** Solo lee el alias del certificado; las vistas se asignan en onBindViewHolder. */
        fun bind(certificate: Certificate) {
            certificate.alias
        }

        init {
            itemView.setOnClickListener {
                // adapterPosition is read when the tap happens, so the certificate is looked up at
                // the holder's current place in the list.
                onItemClicked.invoke(mDataList[adapterPosition], adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val vista = LayoutInflater.from(parent.context)
            .inflate(R.layout.dialog_row_certificates, parent, false)

        // The same callback passed to the adapter goes to every holder it creates.
        return MyViewHolder(vista, onItemClicked)
    }

    override fun getItemCount(): Int {
        return mDataList.size
    }

    override fun onBindViewHolder(holder: AdapterDialogCertificateSign.MyViewHolder, position: Int) {
        val certificate = mDataList[position]
        holder.bind(certificate)
        // This replaces the listener set in the holder's init block, so a tap on a bound row
        // passes the certificate and position captured here.
        holder.itemView.setOnClickListener { onItemClicked(certificate, position) }

        holder.tvcertificateName.text = mDataList[position].alias
        // Every row shows the same file type icon, whatever certificate it holds.
        holder.ivCertificateType.setImageResource(R.drawable.ic_file_type)

    }
}
