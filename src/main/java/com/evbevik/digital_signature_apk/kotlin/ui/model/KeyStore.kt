/*
 * Pairs a keystore id with its path, compared by value.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.model

data class KeyStore(
    val keystore_id: Int,
    val keystore_path: String
)
