package com.evbevik.digital_signature_apk.kotlin.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.kotlin.ui.fragments.HomeFragment

/**
 * Hosts the app's screens in frame_container, starting with the home screen. The screens share
 * this activity's LobbyViewModel.
 */
class LobbyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lobby)

        // After a recreation the fragment manager restores the screen that was showing.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.frame_container, HomeFragment())
                .commit()
        }
    }
}
