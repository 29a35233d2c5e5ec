/*
 * Receives the tap and long-press callbacks that RecyclerItemClickListener sends, with the row
 * view and its adapter position.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.components

import android.view.View

interface OnItemClickListener {
    fun onItemClick(view: View, position: Int)
    fun onLongItemClick(view: View?, position: Int)
}
