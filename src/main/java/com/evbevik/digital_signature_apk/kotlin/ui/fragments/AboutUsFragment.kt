/*
 * Shows an information screen whose rows each open a dialog. One row shows the installed app's
 * version, and each other row shows a title and a body from string resources through
 * CustomAlertDialog.showAlertDialogAboutUs. onCreateView only inflates the layout. onViewCreated
 * then loads the toolbar logo through the inherited loadLogo once layout has finished, looks up
 * the rows and attaches their click listeners.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.kotlin.ui.components.CustomAlertDialog

/**
 * Extends EFirmaFragment to inherit its toolbar menu handling and its logo loader.
 */
class AboutUsFragment : EFirmaFragment() {

    private lateinit var tvtitle: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var version: LinearLayout
    private lateinit var descripcion: LinearLayout
    private lateinit var android_requerido: LinearLayout
    private lateinit var terminos_condiciones: LinearLayout
    private lateinit var legal_y_aprobado: LinearLayout
    private lateinit var perjuicio: LinearLayout
    private lateinit var identidad_digital: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing the container still lets the layout's root parameters resolve.
        val root = inflater.inflate(R.layout.fragment_about_us, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The logo is sized from the toolbar height, so wait until the view has been laid out
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
            this.loadLogo()
        } else {
            // When layout is still pending, this listener waits for the next layout pass and
            // unregisters itself first, so later relayouts do not reload the logo.
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    loadLogo()
                }
            })
        }
        // These lateinit fields are assigned only here, after inflation, so nothing may read them
        // before onViewCreated runs.
        version = view.findViewById(R.id.version)
        descripcion = view.findViewById(R.id.descripcion)
        android_requerido = view.findViewById(R.id.android_requerido)
        terminos_condiciones = view.findViewById(R.id.terminos_condiciones)
        legal_y_aprobado = view.findViewById(R.id.legal_y_aprobado)
        perjuicio = view.findViewById(R.id.perjuicio)
        identidad_digital = view.findViewById(R.id.identidad_digital)

        // The version dialog and its view are built fresh on every tap, so no state carries over
        // between taps.
        version.setOnClickListener{
            val dialogView =
                LayoutInflater.from(getContext()).inflate(R.layout.dialog_version, null)
            val builder =
                AlertDialog.Builder(getContext(), R.style.CustomAlertDialog)
            // Flags of 0 request only basic package info, which is enough for versionName; the
            // safe calls leave info null when the fragment has no context.
            val info = context?.packageManager?.getPackageInfo(
                context?.packageName!!, 0
            )
            val tvVersion = dialogView.findViewById<TextView>(R.id.tvVersion)
            // For a versionName of 1.4.2 the label reads "v. 1.4.2".
            tvVersion.text = "v. " + (info?.versionName)

            builder.setView(dialogView)
            // Because the dialog is not cancelable, back presses and outside taps are ignored, and
            // the close button is the only way to dismiss it.
            builder.setCancelable(false)
            // The dialog is created before the button listener is set so that the listener can
            // capture it for dismiss.
            val dialog = builder.create()
            val btnClose = dialogView.findViewById<Button>(com.evbevik.digitalsignature.R.id.btnClose)
            btnClose.setOnClickListener { dialog.dismiss() }

            dialog.show()
        }

        // Each remaining row follows one pattern: a title string and a body string from resources
        // go to the shared dialog helper. Adding a row needs a layout id, a field, a lookup and a
        // pair of strings.
        descripcion.setOnClickListener{
            (CustomAlertDialog.showAlertDialogAboutUs(context, resources.getString(R.string.descripción), resources.getString(R.string.descripcionSoftel)))
        }
        android_requerido.setOnClickListener {
            (CustomAlertDialog.showAlertDialogAboutUs(context, resources.getString(R.string.title_android_requerido), resources.getString(R.string.android_requerido)))
        }
        terminos_condiciones.setOnClickListener {
            (CustomAlertDialog.showAlertDialogAboutUs(context, resources.getString(R.string.title_terminos_condiciones), resources.getString(R.string.terminosYcondiciones)))
        }
        legal_y_aprobado.setOnClickListener {
            (CustomAlertDialog.showAlertDialogAboutUs(context, resources.getString(R.string.title_legal_aprobado), resources.getString(R.string.usoLegalyAprobado)))
        }
        perjuicio.setOnClickListener {
            (CustomAlertDialog.showAlertDialogAboutUs(context, resources.getString(R.string.title_perjuicio), resources.getString(R.string.perjuicioAlaAplicacion)))
        }
        identidad_digital.setOnClickListener {
            (CustomAlertDialog.showAlertDialogAboutUs(context, resources.getString(R.string.title_identidad_digital), resources.getString(R.string.seguridadIdentidad)))
        }
    }
}
