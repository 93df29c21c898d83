/*
 * Base for an HTTP transport; it also maps SSL failures to FetchUrl error codes.
 */
package com.netease.mpay.oversea.scan.server.net;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.HashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * 一种 HTTP 传输
 */
public abstract class FetchUrlStack {

    protected abstract FetchUrl.FetchUrlResponse fetchUrlRaw(int method, String url, HashMap<String, String> header, byte[] content, int connectTimeout, int readTimeout) throws FetchUrl.FetchUrlException;

    protected FetchUrl.FetchUrlException handleSSLException(SSLException e) {
        // A peer that cannot be verified maps to 6 and is checked before the cause chain.
        if (e instanceof SSLPeerUnverifiedException) {
            return new FetchUrl.FetchUrlException(6, e.getMessage());
        }
        // Follows the whole cause chain, so an expired or not-yet-valid certificate nested at any
        // depth maps to 8; everything else maps to 7.
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof CertificateExpiredException || cause instanceof CertificateNotYetValidException) {
                return new FetchUrl.FetchUrlException(8, e.getMessage());
            }
        }
        return new FetchUrl.FetchUrlException(7, e.getMessage());
    }
}
