/*
 * Shows certificates as card rows in a RecyclerView. Each row shows an alias and an icon that
 * opens a dialog with the issuer, subject and validity dates. The row count comes from the list
 * passed in, which addCertificate grows. Each bind instead reads its row data from a fresh
 * DBManager query by position.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.adapterCertificate

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.kotlin.ui.model.Certificate
import com.evbevik.digital_signature_apk.kotlin.ui.model.data.DBManager
import java.text.DateFormat
import java.util.Date

class ManageCertificateAdapter(private val mDataList: ArrayList<Certificate>,  var context : Context):
    RecyclerView.Adapter<ManageCertificateAdapter.MyViewHolder>(){

    /**
     * Caches the two views of a card so that binding does not look them up again.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var tvcertificateName: TextView = itemView.findViewById(R.id.tvcertificateName)
        internal var ivCertificateType: ImageView = itemView.findViewById(R.id.ivCertificateType)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // inflates the card view
        // that is used to hold list item
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_certifimport_cardview, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Queries the database on every bind and indexes the result by adapter position. This list
        // and mDataList must therefore hold the same entries in the same order.
        val list = DBManager(context).listCertificates()
        holder.tvcertificateName.text = list.get(position).alias
        holder.ivCertificateType.setImageResource(R.drawable.ic_file_type)

        // The click handler captures list and position from this bind, so the dialog shows the
        // entry as it was when the row was bound.
        holder.ivCertificateType.setOnClickListener(View.OnClickListener {
            val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_certificate_info, null)
            val mBuilder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
            val tvIssuer = dialogView.findViewById<TextView>(R.id.tv_issuer)
            val tvSubject = dialogView.findViewById<TextView>(R.id.tv_subject)
            val tvValidFrom = dialogView.findViewById<TextView>(R.id.tv_validFrom)
            val tvValidTo = dialogView.findViewById<TextView>(R.id.tv_value_ValidTo)
            tvIssuer.text = list.get(position).issuer_CN
            tvSubject.text = list.get(position).subject_CN
            // Formats both dates in the device locale's default date-time style.
            val dateFormater = DateFormat.getDateTimeInstance()
            val validFrom = Date(list.get(position).certificate_validFrom)
            tvValidFrom.text = dateFormater.format(validFrom)
            val validTo = Date(list.get(position).certificate_validUntil)
            tvValidTo.text = dateFormater.format(validTo)
            mBuilder.setView(dialogView)
            mBuilder.create()
            mBuilder.show()
        })
    }

    override fun getItemCount(): Int {
        return mDataList.size
    }

    fun addCertificate(certificateToAdd: Certificate){
        mDataList.add(certificateToAdd)
        // Redraws every row rather than only the new one.
        notifyDataSetChanged()
    }
}
