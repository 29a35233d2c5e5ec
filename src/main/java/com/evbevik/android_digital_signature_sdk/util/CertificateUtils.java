/*
 * Reads display fields from an X.509 certificate. The subject and issuer common names are read
 * through a SpongyCastle holder, and the validity bounds are returned as epoch milliseconds.
 */
package com.evbevik.android_digital_signature_sdk.util;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;

public class CertificateUtils {
    public static String getSubjectCN(X509Certificate cert) throws CertificateEncodingException {
        X509CertificateHolder jcaX509CertificateHolder = new JcaX509CertificateHolder(cert);
        // Only the first CN entry is used, and only the first attribute within it. A name with no
        // CN gives an empty array, so the index on the next line throws
        // ArrayIndexOutOfBoundsException.
        RDN[] rdNs = jcaX509CertificateHolder.getSubject().getRDNs(BCStyle.CN);
        return IETFUtils.valueToString(rdNs[0].getFirst().getValue());
    }

    public static String getIssuerCN(X509Certificate cert) throws CertificateEncodingException {
        X509CertificateHolder jcaX509CertificateHolder = new JcaX509CertificateHolder(cert);
        // Same lookup as getSubjectCN, but on the issuer name, so it fails the same way when the
        // issuer has no CN.
        RDN[] rdNs = jcaX509CertificateHolder.getIssuer().getRDNs(BCStyle.CN);
        return IETFUtils.valueToString(rdNs[0].getFirst().getValue());
    }

    public static Long getDateUntil(X509Certificate cert) {
        // getTime gives milliseconds since the Unix epoch, autoboxed to Long; getDataValidFrom
        // does the same for the start of validity.
        return cert.getNotAfter().getTime();
    }

    public static Long getDataValidFrom(X509Certificate cert) {
        return cert.getNotBefore().getTime();
    }
}
