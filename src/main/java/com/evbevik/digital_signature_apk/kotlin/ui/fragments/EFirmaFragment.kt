/*
 * Provides a base fragment that screens extend to share toolbar behaviour. It answers toolbar menu
 * clicks by starting the about-us or contact activity, loads a scaled logo into the toolbar, and
 * can fetch an activity-scoped LobbyViewModel. Subclasses must call loadLogo only after the
 * toolbar has been measured, either directly or through loadLogoWhenLaidOut.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.fragments

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.kotlin.ui.activities.AboutUsActivity
import com.evbevik.digital_signature_apk.kotlin.ui.activities.ContactUsActivity
import com.evbevik.digital_signature_apk.kotlin.ui.activities.SettingsActivity
import com.evbevik.digital_signature_apk.kotlin.ui.viewmodel.LobbyViewModel
import com.squareup.picasso.Picasso

open class EFirmaFragment : Fragment(), Toolbar.OnMenuItemClickListener {

    private var lobbyViewModel: LobbyViewModel? = null

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // A null item maps to 0, which matches no branch, so no activity starts.
        when (item?.itemId ?: 0) {
            R.id.action_aboutUs -> {
                showAboutUs()
            }
            R.id.action_help -> {
                showHelp()
            }
        }
        // Every item returns true, unmatched ones included, which tells the toolbar the click was
        // consumed.
        return true
    }

    private fun showSettings() {
        val intentStore = Intent(context, SettingsActivity::class.java)
        this.startActivity(intentStore)
    }

    private fun showAboutUs() {
        val intentStore = Intent(context, AboutUsActivity::class.java)
        this.startActivity(intentStore)
    }

    private fun showHelp() {
        val intentStore = Intent(context, ContactUsActivity::class.java)
        this.startActivity(intentStore)
    }

    /**
     * Scoping the provider to the activity gives every fragment in that activity one shared
     * LobbyViewModel. Calling this before the fragment is attached throws, because activity is
     * null then.
     */
    protected fun initialiceLobbyViewModel() {
        val act = this.activity
        if (act != null) {
            val model = ViewModelProvider(act).get(LobbyViewModel::class.java)
            if (model != null) {
                this.lobbyViewModel = model
            } else {
                throw Exception("Invalid Activity")
            }
        } else {
            throw Exception("Invalid Activity")
        }
    }

    /**
     * The logo is sized from the toolbar height, so it loads once the view has been laid out.
     */
    protected fun loadLogoWhenLaidOut(view: View) {
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
            loadLogo()
        } else {
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    loadLogo()
                }
            })
        }
    }

    /**
     * The logo height is half the toolbar height, and the width is 1.16 times that height,
     * truncated: a 112 px toolbar gives 56 px by 64 px. It throws NullPointerException when there
     * is no view or no appHeader toolbar, so it must run after layout.
     */
    protected fun loadLogo() {
        val ivLogo = this.view?.findViewById<ImageView>(R.id.ivToolbarLogo)
        val toolbar = this.view?.findViewById<Toolbar>(R.id.appHeader)
        val imageHeight = toolbar?.height?.div(2) ?: throw NullPointerException()
        val imageWidth = (imageHeight * 1.16).toInt()
        // Picasso scales the drawable to exactly these bounds before placing it in the ImageView.
        Picasso.get().load(R.drawable.logo6).resize(imageWidth, imageHeight).into(ivLogo)
    }
}
