/*
 * Puts ContactUsFragment into android.R.id.content in one transaction, so the activity needs no
 * layout of its own.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evbevik.digital_signature_apk.kotlin.ui.fragments.ContactUsFragment

/**
 * Shows ContactUsFragment as its whole content.
 */
class ContactUsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped when restoring, because the fragment manager brings back the existing fragment
        // and a new replace would create a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, ContactUsFragment())
                .commit()
        }
    }
}
