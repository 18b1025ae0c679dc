package com.ixnodor.agent.deps.org.apache.http.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Trust management strategy for certificates.
 */
public interface TrustStrategy {

    /**
     * Determines whether the certificate chain can be trusted without consulting the trust manager
     * configured in the actual SSL context. This method can be used to override the standard JSSE
     * certificate verification process.
     *
     * @param chain the peer certificate chain
     * @param authType the key exchange algorithm used, such as "RSA", "DHE_DSS".
     * @return true if the trust manager should be bypassed, and the normal verification process aborted,
     * false if the trust manager should be used.
     * @throws CertificateException thrown if the certificate is not trusted or invalid.
     */
    boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException;

}
