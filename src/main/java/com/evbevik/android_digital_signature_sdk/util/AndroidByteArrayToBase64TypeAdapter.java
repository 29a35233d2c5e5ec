/*
 * Converts byte arrays to and from JSON strings for Gson, using Android's Base64 codec with
 * NO_WRAP, so encoded values never contain line breaks.
 */
package com.evbevik.android_digital_signature_sdk.util;

import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.evbevik.common_digital_signature_sdk.util.AbstractByteArrayToBase64TypeAdapter;

import java.lang.reflect.Type;

public class AndroidByteArrayToBase64TypeAdapter extends AbstractByteArrayToBase64TypeAdapter {
    @Override
    public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The element must be a JSON string; it is decoded in the same unwrapped form that
        // serialize writes.
        return Base64.decode(json.getAsString(), Base64.NO_WRAP);
    }

    @Override
    public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
    }
}
