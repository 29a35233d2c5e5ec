/*
 * Declares an empty plain class with no members and no ViewModel base.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.viewmodel

class SharedViewModel
