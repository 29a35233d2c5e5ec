package com.evbevik.android_digital_signature_sdk;

import com.evbevik.common_digital_signature_sdk.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.cms.CMSObjectIdentifiers;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSTypedData;

/**
 * Contenido CMS de tipo data que se lee de un InputStream, sin cargarlo antes en memoria.
 * El stream se lee una sola vez y se cierra al escribirlo.
 */
public class CMSProcessableInputStream implements CMSTypedData {

    private final InputStream mInputStream;
    private final ASN1ObjectIdentifier mContentType;

    public CMSProcessableInputStream(InputStream inputStream) {
        mInputStream = inputStream;
        mContentType = CMSObjectIdentifiers.data;
    }

    @Override
    public Object getContent() {
        return mInputStream;
    }

    @Override
    public void write(OutputStream out) throws IOException, CMSException {
        Utils.copyInputStreamToOutputStream(mInputStream, out);
        mInputStream.close();
    }

    @Override
    public ASN1ObjectIdentifier getContentType() {
        return mContentType;
    }
}
