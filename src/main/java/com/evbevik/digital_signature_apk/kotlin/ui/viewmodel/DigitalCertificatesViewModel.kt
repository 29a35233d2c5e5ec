/*
 * Declares an abstract ViewModel subclass that adds no members of its own.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.viewmodel

import androidx.lifecycle.ViewModel

abstract class DigitalCertificatesViewModel : ViewModel()
