/*
 * Shows modal dialogs through static companion functions, with no state shared between calls. Each
 * call inflates a fresh layout, hides the parts it does not need, fills in the text and an icon,
 * and shows the dialog. Every dialog is made non-cancelable, so only its own buttons close it and
 * the back key or an outside touch does not. The error and action dialogs dismiss first and then
 * run the caller's callback. Most functions use dialog_common; the about-us and password dialogs
 * use their own layouts.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.components

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.util.AndroidAppUtils

class CustomAlertDialog {

    companion object {
        fun showAlertDialogInfo(context: Context?, infoText: String) {

            // There is no parent view here, because the builder attaches the layout through
            // setView.
            val layout = LayoutInflater.from(context).inflate(R.layout.dialog_common, null)
            val builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)

            //Componentes
            val icInfoSucces = layout.findViewById<ImageView>(R.id.icInfoSucces_common)
            val tVInfo = layout.findViewById<TextView>(R.id.tv_common_1)
            val lytDetail = layout.findViewById<LinearLayout>(R.id.lytDetail)

            // Info dialogs hide the detail area, leaving only the main text, the info icon and the
            // close button.
            lytDetail.visibility = View.GONE

            val btnOk = layout.findViewById<Button>(R.id.btnClose_common)

            tVInfo.text = infoText

            icInfoSucces.setImageResource(R.drawable.ic_info)

            builder.setView(layout)

            builder.setCancelable(false)

            builder.create()

            // show() builds and displays the dialog and returns it. The OK listener needs that
            // returned instance, so the listener is attached afterwards.
            val alertDialog: AlertDialog = builder.show()

            btnOk.setOnClickListener { alertDialog.dismiss() }
        }

        /**
         * This works the same way as showAlertDialogInfo; only the drawable put into
         * icInfoSucces_common differs.
         */
        fun showAlertDialogSuccesful(context: Context?, succesfulText: String) {

            val layout = LayoutInflater.from(context).inflate(R.layout.dialog_common, null)
            val builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)

            //Componentes
            val icInfoSucces = layout.findViewById<ImageView>(R.id.icInfoSucces_common)
            val tVInfo = layout.findViewById<TextView>(R.id.tv_common_1)
            val lytDetail = layout.findViewById<LinearLayout>(R.id.lytDetail)

            lytDetail.visibility = View.GONE

            val btnOk = layout.findViewById<Button>(R.id.btnClose_common)

            tVInfo.text = succesfulText

            icInfoSucces.setImageResource(R.drawable.signal_dialog_signature)

            builder.setView(layout)

            builder.setCancelable(false)

            builder.create()

            val alertDialog: AlertDialog = builder.show()

            btnOk.setOnClickListener { alertDialog.dismiss() }
        }

        /**
         * detailText defaults to empty, which hides the detail area. closeAction is optional and
         * runs only when OK is pressed.
         */
        fun showAlertDialogError(context: Context?,
                                 errorText: String? ,
                                 detailText: String? = "" ,closeAction:(()->Unit)? = null) {

            val layout = LayoutInflater.from(context).inflate(R.layout.dialog_common, null)
            val builder = AlertDialog .Builder(context, R.style.CustomAlertDialog)

            //Componentes
            val loadingApp = layout.findViewById<ImageView>(R.id.iv_info_succes_common)
            val errorApp = layout.findViewById<ImageView>(R.id.ivError_common)
            val icInfoSucces = layout.findViewById<ImageView>(R.id.icInfoSucces_common)
            val tVError = layout.findViewById<TextView>(R.id.tv_common_1)
            val tVDetail = layout.findViewById<TextView>(R.id.tv_detail)
            val lytDetail = layout.findViewById<LinearLayout>(R.id.lytDetail)
            val btnOk = layout.findViewById<Button>(R.id.btnClose_common)

            tVError.text = errorText

            // Null and empty are treated the same way. For example, "Timeout" fills tv_detail and
            // leaves lytDetail visible, while null collapses the whole area with View.GONE.
            if(detailText.isNullOrEmpty()){
                lytDetail.visibility = View.GONE

            } else {
                tVDetail.text = detailText
            }

            // Only the error image stays visible; the loading image and the info icon that share
            // the header are hidden.
            loadingApp.visibility = View.GONE
            icInfoSucces.visibility = View.GONE
            errorApp.visibility = View.VISIBLE

            // Crear y mostrar el cuadro de diálogo
            builder.setView(layout)
            builder.setCancelable(false)
            builder.create()
            val dialog = builder.show()

            // Acción al hacer clic en el botón OK
            btnOk.setOnClickListener {
                dialog.dismiss()
                // This runs after dismiss(), so the callback sees the dialog already closed and
                // can safely start another dialog or screen.
                closeAction?.invoke()
            }

        }

        /**
         * This dialog uses dialog_menu, which has a separate title view and no icon or detail
         * handling.
         */
        fun showAlertDialogAboutUs(context: Context?, titleText: String, infoText: String){

            val layout = LayoutInflater.from(context).inflate(R.layout.dialog_menu, null)
                val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)

            val tVTitleAboutUs: TextView = layout.findViewById(R.id.tvtitle)
            val tVInfoAboutUs: TextView = layout.findViewById(R.id.tvEmpty1)
            val btnOk = layout.findViewById<Button>(R.id.btnClose)

            tVTitleAboutUs.text = titleText
            tVInfoAboutUs.text = infoText

            builder.setView(layout)

            builder.setCancelable(false)

            // No separate create() call is needed here, because show() builds the dialog itself.
            val alertDialog: AlertDialog = builder.show()

            btnOk.setOnClickListener { alertDialog.dismiss() }
        }

        /**
         * Asks for a password; onAccept gets what was typed, which may be empty.
         */
        fun showPasswordDialog(context: Context, titleText: String, onAccept: (String) -> Unit) {
            val layout = LayoutInflater.from(context).inflate(R.layout.dialog_password, null)
            // The field is read only when Aceptar is pressed, so the text passed on is whatever it
            // holds at that moment.
            val etPassword = layout.findViewById<EditText>(R.id.etPassword)

            AlertDialog.Builder(context, R.style.CustomAlertDialog)
                .setTitle(titleText)
                .setView(layout)
                .setCancelable(false)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Aceptar") { _, _ -> onAccept(etPassword.text.toString()) }
                .show()
        }

        /**
         * Each button is shown only when its action is non-null. Its label comes from the matching
         * text parameter, so if an action is given without text, the button shows an empty label.
         */
        fun showActionAlertDialog(
            context: Context,
            customIconResource: Int,
            iconColor:Int,
            dialogMessage: String,
            cancelActionText : String = "",
            acceptActionText : String = "",
            cancelAction: (() -> Unit)? = null,
            acceptAction: (() -> Unit)? = null
        ) {
            val layoutInflater = LayoutInflater.from(context)
            val view = layoutInflater.inflate(R.layout.dialog_common, null)

            val builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)

            val lytDetail = view.findViewById<LinearLayout>(R.id.lytDetail)
            lytDetail.visibility = View.GONE

            val loadingApp = view.findViewById<ImageView>(R.id.iv_info_succes_common)
            loadingApp.visibility = View.GONE
            val icInfoSucces = view.findViewById<ImageView>(R.id.icInfoSucces_common)
            icInfoSucces.visibility = View.GONE
            val customImageView = view.findViewById<ImageView>(R.id.customIconImageView)
            customImageView.visibility = View.VISIBLE
            // customIconResource and iconColor are passed unchanged to
            // AndroidAppUtils.getVectorDrawable. The drawable it returns takes the place of the
            // two standard icons hidden above.
            val vectorDrawable = AndroidAppUtils.getVectorDrawable(context, customIconResource, iconColor)
            customImageView.setImageDrawable(vectorDrawable)

            val messageTextView = view.findViewById<TextView>(R.id.tv_common_1)
            messageTextView.text = dialogMessage

            builder.setView(view)
            builder.setCancelable(false)

            // Here the dialog is created before it is shown, so the button listeners below can
            // capture it and dismiss it; show() is called last.
            val dialog = builder.create()

            // Configurar el botón de cancelar
            val cancelButton = view.findViewById<Button>(R.id.btnClose_common)
            // Here btnClose_common acts as the cancel button, while in the other dialog_common
            // dialogs it is the single OK button.
            if (cancelAction != null) {
                cancelButton.visibility = View.VISIBLE
                cancelButton.text = cancelActionText
                cancelButton.setOnClickListener {
                    dialog.dismiss()
                    cancelAction.invoke()
                }
            } else {
                cancelButton.visibility = View.GONE
            }

            // Configurar el botón de aceptar
            val acceptButton = view.findViewById<Button>(R.id.acceptButton)
            if (acceptAction != null) {
                acceptButton.visibility = View.VISIBLE
                acceptButton.text = acceptActionText
                acceptButton.setOnClickListener {
                    dialog.dismiss()
                    acceptAction.invoke()
                }
            } else {
                acceptButton.visibility = View.GONE
            }

            // Mostrar el diálogo
            dialog.show()
        }



    }
}
