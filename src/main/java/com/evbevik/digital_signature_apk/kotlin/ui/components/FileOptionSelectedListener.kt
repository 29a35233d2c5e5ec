/*
 * Implementers receive a list position through either of two selection callbacks.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.components

interface FileOptionSelectedListener {
    fun itemSelected(position: Int)
    fun optionItemSelected(position: Int)
}
