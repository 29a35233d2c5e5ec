/*
 * Carries a signing outcome: output file, error text and async result, each nullable.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.model

import com.evbevik.common_digital_signature_sdk.util.Constants

import java.io.File

data class ResultFileSignature(
    val file: File?,
    val error: String?,
    val asyncResult: Constants.AsyncResult?)
