package com.evbevik.digital_signature_apk.kotlin.ui.adapterPrueba

/**
 * A selectable item
 *
 */
class SelectableItem(item: Item, var isSelected: Boolean) : Item(item.name, item.surname) {

}
