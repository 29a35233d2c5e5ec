/*
 * Declares an empty class with no constructor parameters, members or base type.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.utils

class ResultFileSignature
