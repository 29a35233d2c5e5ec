/*
 * Shows a list of certificates from which the user can pick one or several, and passes each pick
 * on to the listener given at construction. Each Certificate is wrapped as an unselected
 * SelectableCertificate in mValues. onBindViewHolder fills a row and its details dialog. The
 * holder reports taps back to onItemSelected, which enforces single selection when multi-selection
 * is off before forwarding the tap. Callers read picks with getSelectedItems and change the list
 * with addCertificate and removeImportedCertificate.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.adapterCertificate

import android.app.AlertDialog
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.kotlin.ui.model.Certificate
import com.evbevik.digital_signature_apk.kotlin.ui.model.KeyStore
import com.evbevik.digital_signature_apk.kotlin.ui.model.data.DBManager

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SelectableCertificateAdapter(
    listener: SelectableViewHolderCertificate.OnItemSelectedListener,
    items: ArrayList<Certificate>,
    isMultiSelectionEnabled: Boolean,
    context: Context,
) :
    RecyclerView.Adapter<SelectableViewHolderCertificate>(),SelectableViewHolderCertificate.OnItemSelectedListener{


    /**
     * Wrapped items in display order; the selection flag lives here, so it survives row recycling
     * and is put back on every bind.
     */
    private val mValues: ArrayList<SelectableCertificate>
    /**
     * Set once at construction; it picks the checkmark drawable and the view type, and decides
     * whether onItemSelected clears other selections.
     */
    private var isMultiSelectionEnabled = false
    var listener: SelectableViewHolderCertificate.OnItemSelectedListener
    var context: Context

    /**
     * Every item starts unselected. The incoming list is only copied, so later changes must go
     * through addCertificate and removeImportedCertificate.
     */
    init {
        mValues = ArrayList()
        for (item in items) {
            mValues.add(SelectableCertificate(item, false))
        }
        this.isMultiSelectionEnabled = isMultiSelectionEnabled
        this.listener = listener
        this.context = context
    }




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableViewHolderCertificate {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_certifimport_cardview, parent, false)
        // Passes the adapter itself as the holder's listener, so every tap comes through
        // onItemSelected first.
        return SelectableViewHolderCertificate(view,this)
    }
    override fun onBindViewHolder(holder: SelectableViewHolderCertificate, position: Int) {

        val selectedCertificate = mValues[position]
        val alias_Certif = mValues[position].alias
        holder.tvcertificateName.text = alias_Certif

        // Cargar certificados guardados
        val dbManager = DBManager(context)
        // Reads the whole saved list from the database on every bind; the dialog below takes the
        // entry at this row's position from this list, not from mValues.
        val certificates= dbManager.listCertificates()
        holder.ivCertificateType.setImageResource(R.drawable.ic_file_type)



        // Obtener información del certificado seleccionado por el usuario
        holder.layout_dialoginfoCertif.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Mostrar el diálogo con la información del certificado
                val dialogView: View =
                    LayoutInflater.from(context).inflate(R.layout.dialog_certificate_info, null)

                val builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
                val tvIssuer = dialogView.findViewById<TextView>(R.id.tv_issuer)
                val tvSubject = dialogView.findViewById<TextView>(R.id.tv_subject)
                val tvValidfrom = dialogView.findViewById<TextView>(R.id.tv_validFrom)
                val tvValueValidTOCertificate = dialogView.findViewById<TextView>(R.id.tv_value_ValidTo);
                val btnCloseInfoCertificate =
                    dialogView.findViewById<Button>(com.evbevik.digitalsignature.R.id.btnClose)


                // Cargar datos del certificado en el diálogo
                tvIssuer.text = certificates[position].issuer_CN
                tvSubject.text = certificates[position].subject_CN

                // Formatear fechas
                val sdf = SimpleDateFormat("dd/MMMM/yyyy", Locale("es", "ES"))
                tvValidfrom.text = sdf.format(Date(certificates[position].certificate_validFrom))
                tvValueValidTOCertificate.text =
                    sdf.format(Date(certificates[position].certificate_validUntil))


                builder.setView(dialogView)
                // Not cancelable, so the close button wired below is the only way to dismiss it.
                builder.setCancelable(false)
                builder.create()
                // show() displays the dialog and returns it; the close button needs this reference
                // to dismiss that instance.
                val certificateInfoDialog = builder.show()

                btnCloseInfoCertificate.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        certificateInfoDialog.dismiss()
                    }
                })
            }
        })


        // Uses the theme's multiple-choice or single-choice indicator, so the mark looks like a
        // checkbox or a radio button to match the mode.
        if (this.isMultiSelectionEnabled) {
            val typedValue = TypedValue()
            holder.checkCertificate.context.theme
                .resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, typedValue, true)
            holder.checkCertificate.setCheckMarkDrawable(typedValue.resourceId)
        } else {
            val typedValue = TypedValue()
            holder.checkCertificate.context.theme
                .resolveAttribute(android.R.attr.listChoiceIndicatorSingle, typedValue, true)
            holder.checkCertificate.setCheckMarkDrawable(typedValue.resourceId)
        }
        holder.mItem = selectedCertificate
        // Puts the stored flag back on the recycled view; setChecked also writes the same value
        // back to the model.
        holder.setChecked(holder.mItem.isSelected)
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    /**
     * Collects the flagged items in list order, which works because each SelectableCertificate is
     * stored as a Certificate; returns an empty list when nothing is selected.
     */
    fun getSelectedItems(): ArrayList<Certificate> {
        val items = ArrayList<Certificate>()
        for (c in mValues) {
            if (c.isSelected) {
                items.add(c)
            }
        }
        return items
    }

    /**
     * Same value for every row; the holder reads it to choose between toggling a row and always
     * selecting it.
     */
    override fun getItemViewType(position: Int): Int {
        return if (this.isMultiSelectionEnabled) {
            SelectableViewHolderCertificate.MULTI_SELECTION
        } else {
            SelectableViewHolderCertificate.SINGLE_SELECTION
        }
    }

    /**
     * In single mode the holder has already marked the tapped item. This loop only clears other
     * selected items. Example: A is selected and the user taps B, so B is set, A is cleared and
     * all rows are redrawn. The outer listener is called in both modes.
     */
    override fun onItemSelected(item: SelectableCertificate) {
        if (!isMultiSelectionEnabled) { // single selection
            for (other in mValues) {
                if (other != item && other.isSelected) {
                    other.isSelected = false
                } else if (other == item) {
                    if (item.isSelected) {
                        other.isSelected = true
                    }
                }
            }
            notifyDataSetChanged()
        }
        listener.onItemSelected(item)
    }

    /**
     * Elimina certificado del listado de certificados importados
     */

    fun removeImportedCertificate(certificate_id: Int) {
        // Removes only the first item with this id and then stops; an unknown id leaves the list
        // as it is and triggers no refresh.
        var i = 0
        var eliminarCertificate = false
        while (i < mValues.size && !eliminarCertificate) {
            if (mValues[i].certificate_id == certificate_id) {
                mValues.removeAt(i)
                notifyDataSetChanged()
                eliminarCertificate = true
            } else {
                i++
            }
        }
    }

    fun addCertificate(certificateToAdd: Certificate) {
        // Appended unselected at the end, then the whole list is redrawn.
        mValues.add(SelectableCertificate(certificateToAdd,false))
        notifyDataSetChanged()
    }

    /**
     * Returns true when any keystore in listKeyStore has the same absolute path as dirFile.
     */
    fun checkHasRepeatPath(dirFile: File,listKeyStore:  ArrayList<KeyStore>): Boolean {
        var isRepeatPath = false
        // With no certificates in the adapter, the caller's list is emptied first, so the result
        // is then false.
        if (mValues.isEmpty()){
            listKeyStore.clear()
        }
        if (listKeyStore.isNotEmpty() ){
            for (certificateLoad in listKeyStore) {
                if (certificateLoad.keystore_path == dirFile.absolutePath) {
                    isRepeatPath = true
                }
            }
        }
        return isRepeatPath
    }

}
