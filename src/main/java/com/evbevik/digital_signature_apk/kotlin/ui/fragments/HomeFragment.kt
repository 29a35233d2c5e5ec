/*
 * Shows the home screen: a toolbar, a logo loaded after layout, and two buttons that each swap a
 * child screen into the parent's frame_container. onCreateView gets the view model, inflates the
 * layout and creates both target fragments. onActivityCreated runs after that, builds the toolbar
 * and wires the buttons to those instances. loadFragment replaces the container content and pushes
 * the change on the back stack, so Back brings this screen back.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider

import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.kotlin.ui.components.ToolBarBuilder
import com.evbevik.digital_signature_apk.kotlin.ui.viewmodel.HomeViewModel

/** A simple [EFirmaFragment] subclass. */
class HomeFragment : EFirmaFragment() {

    var viewmodel: HomeViewModel? = null

    /**
     * Set in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var manageDocsFragment: ManageDocsFragment

    private lateinit var digitalCertificatesFragment: DigitalCertificatesFragment

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // ViewModelProvider(this) scopes the model to this fragment, so the same HomeViewModel
        // comes back across configuration changes.
        viewmodel = ViewModelProvider(this).get(HomeViewModel::class.java)

        val rootView = inflater.inflate(R.layout.fragment_homepage, container, false)

        // New instances are made each time the view is created, so the buttons never reuse a
        // fragment from an earlier view.
        manageDocsFragment = ManageDocsFragment()
        digitalCertificatesFragment = DigitalCertificatesFragment()

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This fragment is passed as the menu item listener, so clicks on toolbar_menu items come
        // back to it.
        ToolBarBuilder.build(
            view,
            R.id.appHeader,
            null,
            resMenu = R.menu.toolbar_menu,
            menuItemListener = this
        )

        // Safe calls skip the wiring without error if the view or the button is missing.
        view?.findViewById<Button>(R.id.btnManageDoc)?.setOnClickListener {
            loadFragment(manageDocsFragment)
        }

        view?.findViewById<Button>(R.id.btnDigitalCertificates)?.setOnClickListener {
            loadFragment(digitalCertificatesFragment)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Load the logo once the view has been laid out
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested()) {
            loadLogo()
        } else {
            // Runs when the view is not laid out yet or a new layout is pending, and defers the
            // logo until the next layout pass.
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    // Removing the listener first makes loadLogo run once, not on every later size
                    // change.
                    view.removeOnLayoutChangeListener(this)
                    loadLogo()
                }
            })
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
    }

    private fun loadFragment(fragment: EFirmaFragment) {
            // Skips the transaction when the instance is already added, so a repeat tap does not
            // add it twice.
            if (!fragment.isAdded) {
                parentFragmentManager.beginTransaction().apply {
                    replace(R.id.frame_container, fragment)
                    // The unnamed back stack entry lets Back undo the replace and restore this
                    // fragment.
                    addToBackStack(null)
                    commit()
                }
            }
    }

}
