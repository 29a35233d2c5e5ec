/*
 * Declares a ViewModel with no state or methods of its own.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.viewmodel

import androidx.lifecycle.ViewModel

class LobbyViewModel : ViewModel()
