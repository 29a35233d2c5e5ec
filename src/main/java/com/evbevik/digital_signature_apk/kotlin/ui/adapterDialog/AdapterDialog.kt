/*
 * Builds one row per signing result, showing the file's name, an icon picked from the file's
 * format, and a status icon. The status icon is a disabled check mark when the result is OK. For
 * any other result it is an enabled error icon, and when the result is ERROR, tapping it opens a
 * dialog with the stored error text. The list is kept as given and read by position on every bind.
 * Nothing else is cached between binds.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.adapterDialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evbevik.common_digital_signature_sdk.service.ISignatureService
import com.evbevik.common_digital_signature_sdk.util.Constants
import com.evbevik.common_digital_signature_sdk.util.Utils
import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.kotlin.ui.components.CustomAlertDialog
import com.evbevik.digital_signature_apk.kotlin.ui.model.ResultFileSignature
import com.evbevik.digital_signature_apk.util.AndroidAppUtils
import java.io.File

/** @RecyclerView Adpater que muestra cada archivo que se firmó **/
class AdapterDialog (
    private var mDataList: ArrayList<ResultFileSignature>,
    var context: Context
    ): RecyclerView.Adapter<AdapterDialog.MyViewHolder>() {

    /**
     * Rows are inflated with attachToRoot false because RecyclerView attaches and detaches each
     * row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val vista = LayoutInflater.from(parent.context)
            .inflate(R.layout.dialog_row_resultfilesignature, parent, false)
        return MyViewHolder(vista)
    }

    /**
     * The three views are looked up once per holder, so binding a recycled row repeats no
     * findViewById calls.
     */
    inner class MyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        internal var tvFileTypeDialog: TextView = itemView.findViewById(R.id.tvFileTypeDialog)
        internal var ivFileTypeDialog: ImageView = itemView.findViewById(R.id.ivFileTypeDialog)
        internal var ivInfoResultFileSignature: ImageView =
            itemView.findViewById(R.id.ivInfoResultFileSignature)

    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // Each entry needs a non-null file, since the !! throws on a null one; the format found
        // from its path only decides which icon is shown below.
        val fileFormat = Utils.getFormat(File(mDataList[position].file?.path!!))
        holder.tvFileTypeDialog.text = mDataList[position].file?.name

        // PDF, EXCEL, WORD and POWER_POINT each map to their own drawable; any other format sets
        // no drawable, so the view keeps whatever it already shows.
        when(fileFormat){
            ISignatureService.FileFormat.PDF -> holder.ivFileTypeDialog
                .setImageDrawable(AndroidAppUtils
                    .getVectorDrawable(context, R.drawable.ic_pdf_drawable, null)
                )

            ISignatureService.FileFormat.EXCEL -> holder.ivFileTypeDialog
                .setImageDrawable(AndroidAppUtils
                    .getVectorDrawable(context, R.drawable.ic_excel_drawable, null)
                )

            ISignatureService.FileFormat.WORD -> holder.ivFileTypeDialog
                .setImageDrawable(AndroidAppUtils
                    .getVectorDrawable(context, R.drawable.ic_word_drawable, null)
                )

            ISignatureService.FileFormat.POWER_POINT -> holder.ivFileTypeDialog
                .setImageDrawable(AndroidAppUtils
                    .getVectorDrawable(context, R.drawable.ic_power_point_drawable, null)
                )

            else -> ISignatureService.FileFormat.UNKNOWN
        }

        /** Si no ocurrió ningún error durante el proceso de firma, se muestra el ícono
         * de verificación y se deshabilita el ImageView de información **/
        if (mDataList[position].asyncResult == Constants.AsyncResult.OK){
            // Success entries show the check icon in place of the error detail icon.
            holder.ivInfoResultFileSignature.setImageResource(R.drawable.ic_check_sign)
            // A disabled view does not run its click listener on a tap, so a successful row cannot
            // open the error dialog.
            holder.ivInfoResultFileSignature.isEnabled = false
        } else {
            // A recycled holder may have shown a successful entry: the layout's icon and state
            // come back.
            holder.ivInfoResultFileSignature.setImageResource(R.drawable.ic_error_detail)
            holder.ivInfoResultFileSignature.isEnabled = true
        }

        /** Al pulsar el ImageView de información, si ocurrió algún error durante el proceso
         * de firma, se despliega un AlertDialog con un mensaje del error. **/
        holder.ivInfoResultFileSignature.setOnClickListener{
            // Only an ERROR result opens the dialog, which names the file and passes the entry's
            // error to CustomAlertDialog.
            if (mDataList[position].asyncResult == Constants.AsyncResult.ERROR){
                CustomAlertDialog.showAlertDialogError(context,
                    "El documento " + "\"${mDataList[position].file?.name}\"" + " no se firmó.",
                    mDataList[position].error
                )
            }
        }
    }

    private fun selector(resultFileSignature: ResultFileSignature): Boolean {
        return resultFileSignature.asyncResult.toString() == "ERROR"
    }

    /**
     * The row count follows the list's current size, so the list must not change without the
     * adapter being notified.
     */
    override fun getItemCount(): Int {
        return mDataList.size
    }

}
