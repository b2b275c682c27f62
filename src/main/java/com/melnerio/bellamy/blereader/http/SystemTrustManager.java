/*
 * Wraps the platform's default X509 trust manager, which each instance loads once through its
 * field initializer. Every check method first tests for a missing delegate, so a failed load shows
 * up as a CertificateException and not as a NullPointerException.
 */
package com.melnerio.bellamy.blereader.http;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Every check is delegated to the platform's default X509 trust manager. If none could be loaded,
 * all client and server chains are rejected.
 */
public class SystemTrustManager implements X509TrustManager {
    // Platform trust store used to validate certificates
    private final X509TrustManager systemTrustManager = loadSystemTrustManager();

    /**
     * Initialises the default-algorithm factory with a null KeyStore, so it uses the platform's
     * own store, and returns the first X509 manager it offers. Any exception is printed and null
     * is returned, as it is when the factory offers no X509 manager.
     */
    private static X509TrustManager loadSystemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        // Client and server checks take the same path: reject when nothing was loaded, otherwise
        // pass the chain and auth type straight through.
        if (systemTrustManager == null) {
            throw new CertificateException("No system trust manager available");
        }
        systemTrustManager.checkClientTrusted(x509Certificates, s);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        if (systemTrustManager == null) {
            throw new CertificateException("No system trust manager available");
        }
        systemTrustManager.checkServerTrusted(x509Certificates, s);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (systemTrustManager == null) {
            // With no delegate, an empty array is returned rather than null.
            return new X509Certificate[0];
        }
        return systemTrustManager.getAcceptedIssuers();
    }
}
