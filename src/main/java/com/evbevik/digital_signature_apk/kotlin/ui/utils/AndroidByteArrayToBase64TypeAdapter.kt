/*
 * Lets Gson write byte arrays as Base64 JSON strings and read them back, using Android's Base64
 * codec with the NO_WRAP flag in both directions.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.utils

import android.util.Base64
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.evbevik.common_digital_signature_sdk.util.AbstractByteArrayToBase64TypeAdapter
import java.lang.reflect.Type

class AndroidByteArrayToBase64TypeAdapter:AbstractByteArrayToBase64TypeAdapter() {

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ByteArray {
        return Base64.decode(json.asString, Base64.NO_WRAP)
    }

    override fun serialize(
        src: ByteArray,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        // NO_WRAP leaves out line breaks, so the JSON string holds the whole encoding on one line
        // with no trailing newline.
        return JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP))
    }
}
