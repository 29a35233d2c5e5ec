package com.evbevik.digital_signature_apk.kotlin.ui.activities

import androidx.appcompat.app.AppCompatActivity

/**
 * Named only by EFirmaFragment.showSettings, which nothing calls.
 */
class SettingsActivity : AppCompatActivity()
