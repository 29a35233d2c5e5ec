/*
 * Shows contact options: two email addresses, a feedback row and three web links, each of which
 * opens an external app through an implicit intent. onCreateView inflates the layout.
 * onViewCreated loads the toolbar logo after layout, binds the views and attaches the click
 * listeners. The email rows build ACTION_SEND intents shown through a chooser, and the link rows
 * send ACTION_VIEW intents for URLs held in string resources.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.evbevik.digital_signature_apk.R

/**
 * Inherits the toolbar menu handling and the logo loader from EFirmaFragment.
 */
class ContactUsFragment : EFirmaFragment() {

    private lateinit var tv_email_principal: TextView
    private lateinit var tv_email_secundario: TextView
    private lateinit var feedbackSoftel: LinearLayout
    private lateinit var webSoftel: LinearLayout
    private lateinit var twitterSoftel: LinearLayout
    private lateinit var facebookSoftel: LinearLayout


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_contact_us, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The logo is sized from the toolbar height, so wait until the view has been laid out
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
            this.loadLogo()
        } else {
            // If layout is still pending, this listener removes itself on the first layout pass,
            // so the logo loads exactly once.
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

        tv_email_principal = view.findViewById(R.id.tv_email_principal)
        tv_email_secundario = view.findViewById(R.id.tv_email_secundario)
        // The view ids differ from the field names: feedbackLinear, webLinear, twitterLinear and
        // facebookLinear.
        feedbackSoftel = view.findViewById(R.id.feedbackLinear)
        webSoftel = view.findViewById(R.id.webLinear)
        twitterSoftel = view.findViewById(R.id.twitterLinear)
        facebookSoftel = view.findViewById(R.id.facebookLinear)

        tv_email_principal?.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND).apply {
                // The message/rfc822 type narrows the chooser to apps that handle email messages
                // rather than every sharing target.
                type = "message/rfc822"
                // EXTRA_EMAIL takes an array of recipients, which the chosen client prefills as
                // the To addresses.
                putExtra(Intent.EXTRA_EMAIL, arrayOf(resources.getString(R.string.emailSoftel)))
            }
            // Wrapping the intent in a chooser makes the user pick a client on each tap, even when
            // a default email app is set.
            this.startActivity(Intent.createChooser(intent, "Elige un cliente de Email:"))
        }
        tv_email_secundario?.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "message/rfc822"
                putExtra(Intent.EXTRA_EMAIL, arrayOf(resources.getString(R.string.otroEmailSoftel)))
            }
            this.startActivity(Intent.createChooser(intent, "Elige un cliente de Email:"))

        }
        feedbackSoftel?.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "message/rfc822"
                // Two recipients are prefilled here, so a feedback message is addressed to both
                // addresses at once.
                putExtra(Intent.EXTRA_EMAIL, arrayOf(resources.getString(R.string.emailSoftel),
                    resources.getString(R.string.feedbackSoftel)))
            }
            this.startActivity(Intent.createChooser(intent, "Elige un cliente de Email:"))
        }
        webSoftel?.setOnClickListener {
            // The URL comes from a string resource, so changing a link needs no code change; it
            // needs an http or https scheme for browsers to match it.
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(resources.getString(R.string.webSoftel))
            )
            // This intent is started without a chooser, so the default handler opens the link, and
            // startActivity throws ActivityNotFoundException if no installed app can handle it.
            startActivity(intent)
        }
        facebookSoftel?.setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(resources.getString(R.string.facebookSoftel))
            )
            startActivity(intent)
        }
        twitterSoftel?.setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(resources.getString(R.string.twitterSoftel))
            )
            startActivity(intent)
        }
    }
}
