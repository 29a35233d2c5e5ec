/*
 * Mutable outcome of the splash check: connectivity, version validity and error text.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.viewmodel

class SplashState(
    var isInternetAvailable: Boolean,
    var isVersionValid: Boolean,
    var errorMessage : String
)
