package com.lansatec.yalgaar_api;

import android.util.Base64;

import com.lansatec.yalgaar_api.AES.AESType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for messages: the key is taken from the secret key (its SHA-256, cut to the type's size);
 * a message is AES/CBC with a random IV before it, as Base64 text.
 */
final class AESHelper {
    private static SecretKeySpec key;

    private AESHelper() {
    }

    static synchronized void setAESProperty(String secretKey, AESType type) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(Arrays.copyOf(hash, type.bits / 8), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] cipher = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + cipher.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(cipher, 0, out, iv.length, cipher.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    static String decrypt(String text) throws Exception {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
        return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    /**
     * The key check for changing the server: no pair is known to this library, so none passes.
     */
    static boolean isValidUser(String key, String secret) {
        return false;
    }
}
