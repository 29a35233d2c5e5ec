package com.evbevik.android_digital_signature_sdk.signature_timestamp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.tsp.TSPAlgorithms;
import org.spongycastle.tsp.TSPException;
import org.spongycastle.tsp.TimeStampRequest;
import org.spongycastle.tsp.TimeStampRequestGenerator;
import org.spongycastle.tsp.TimeStampResponse;
import org.spongycastle.tsp.TimeStampToken;

/**
 * Añade a cada firmante de una firma CMS un sello de tiempo (RFC 3161) pedido a una autoridad de
 * sellado de tiempo (TSA) sobre el valor de su firma.
 */
public class TimeStampManager {

    /**
     * Dirección de la TSA
     */
    private final String mTsaUrl;

    /**
     * Cliente HTTP con el que se pide el sello
     */
    private final OkHttpClient mHttpClient;

    /**
     * @param tsaUrl     Dirección de la TSA
     * @param httpClient Cliente HTTP, por ejemplo el de Utils.createSSLClient para una TSA con
     *                   certificado propio
     */
    public TimeStampManager(String tsaUrl, OkHttpClient httpClient) {
        mTsaUrl = tsaUrl;
        mHttpClient = httpClient;
    }

    /**
     * Devuelve una copia de los datos firmados en la que cada firmante lleva el sello de tiempo de
     * su firma como atributo no firmado (signature-time-stamp).
     */
    public CMSSignedData addSignedTimeStamp(CMSSignedData signedData) throws IOException, TSPException {
        List<SignerInformation> signers = new ArrayList<>();
        for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            AttributeTable unsignedAttributes = signer.getUnsignedAttributes();
            ASN1EncodableVector attributes = unsignedAttributes == null ? new ASN1EncodableVector() : unsignedAttributes.toASN1EncodableVector();
            byte[] token = getTimeStampToken(signer.getSignature());
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(token))));
            signers.add(SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(attributes)));
        }
        return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signers));
    }

    /**
     * Pide a la TSA un sello sobre el resumen SHA-256 de los datos y comprueba que la respuesta
     * corresponde a la petición.
     */
    private byte[] getTimeStampToken(byte[] data) throws IOException, TSPException {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }

        TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
        requestGenerator.setCertReq(true);
        TimeStampRequest request = requestGenerator.generate(TSPAlgorithms.SHA256, digest, BigInteger.valueOf(new SecureRandom().nextLong()));

        Request httpRequest = new Request.Builder()
                .url(mTsaUrl)
                .post(RequestBody.create(MediaType.parse("application/timestamp-query"), request.getEncoded()))
                .build();
        try (Response httpResponse = mHttpClient.newCall(httpRequest).execute()) {
            if (!httpResponse.isSuccessful() || httpResponse.body() == null) {
                throw new IOException("La autoridad de sellado de tiempo respondió con el código " + httpResponse.code() + ".");
            }
            TimeStampResponse response = new TimeStampResponse(httpResponse.body().bytes());
            // Rechaza una respuesta que no sea para esta petición o que no conceda el sello
            response.validate(request);
            TimeStampToken token = response.getTimeStampToken();
            if (token == null) {
                throw new TSPException("La autoridad de sellado de tiempo no concedió el sello: " + response.getStatusString());
            }
            return token.getEncoded();
        }
    }
}
