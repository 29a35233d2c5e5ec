/*
 * Holds a name and surname pair, extended by SelectableItem for selection.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.adapterPrueba

open class Item(
    var name: String,
    var surname: String
    ) {
}
