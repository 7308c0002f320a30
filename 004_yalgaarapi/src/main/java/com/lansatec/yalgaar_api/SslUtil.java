package com.lansatec.yalgaar_api;

import android.content.Context;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sockets for secure connections, trusting what the platform trusts.
 */
final class SslUtil {
    private SslUtil() {
    }

    static SSLSocketFactory buildSslSocketFactory(Context context) throws NoSuchAlgorithmException {
        return SSLContext.getDefault().getSocketFactory();
    }
}
