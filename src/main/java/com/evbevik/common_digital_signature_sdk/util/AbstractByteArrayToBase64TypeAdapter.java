package com.evbevik.common_digital_signature_sdk.util;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

/**
 * The Json De/Serializer adapter implementation
 * dedicated for byte array classes
 */
public abstract class AbstractByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]>  {

}
