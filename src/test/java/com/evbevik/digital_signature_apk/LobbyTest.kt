/*
 * Checks LobbyActivity's navigation. The frame container starts with HomeFragment, each home
 * button replaces it with its own screen, and back returns to home. The toolbar menu's help and
 * about items start ContactUsActivity and AboutUsActivity.
 */
package com.evbevik.digital_signature_apk

import android.os.Looper
import androidx.appcompat.widget.Toolbar
import com.evbevik.digital_signature_apk.kotlin.ui.activities.AboutUsActivity
import com.evbevik.digital_signature_apk.kotlin.ui.activities.ContactUsActivity
import com.evbevik.digital_signature_apk.kotlin.ui.fragments.DigitalCertificatesFragment
import com.evbevik.digital_signature_apk.kotlin.ui.fragments.HomeFragment
import com.evbevik.digital_signature_apk.kotlin.ui.fragments.ManageDocsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LobbyTest {

    @Test
    fun homeButtonsShowTheirScreensAndBackReturnsHome() {
        val lobby = TestSupport.startLobby()
        assertTrue(lobby.supportFragmentManager.findFragmentById(R.id.frame_container) is HomeFragment)

        assertTrue(TestSupport.openScreen(lobby, R.id.btnManageDoc) is ManageDocsFragment)
        // Work after back is posted to the main looper, so the looper is idled before the
        // container is checked again.
        lobby.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lobby.supportFragmentManager.findFragmentById(R.id.frame_container) is HomeFragment)

        assertTrue(TestSupport.openScreen(lobby, R.id.btnDigitalCertificates) is DigitalCertificatesFragment)
        lobby.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lobby.supportFragmentManager.findFragmentById(R.id.frame_container) is HomeFragment)
    }

    @Test
    fun toolbarMenuOpensHelpAndAboutUs() {
        val lobby = TestSupport.startLobby()
        val menu = lobby.findViewById<Toolbar>(R.id.appHeader).menu

        // performIdentifierAction runs the item as if it had been chosen, without opening the
        // menu.
        menu.performIdentifierAction(R.id.action_help, 0)
        // The started intent's component names the activity class that the item opens.
        assertEquals(ContactUsActivity::class.java.name, shadowOf(lobby).nextStartedActivity.component?.className)
        menu.performIdentifierAction(R.id.action_aboutUs, 0)
        assertEquals(AboutUsActivity::class.java.name, shadowOf(lobby).nextStartedActivity.component?.className)
    }
}
