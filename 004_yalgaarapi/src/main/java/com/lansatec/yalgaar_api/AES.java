package com.lansatec.yalgaar_api;

/**
 * Kinds used with the client: the AES key size for encrypted messages, and what a presence
 * message tells.
 */
public final class AES {

    public enum AESType {
        AES_128(128), AES_192(192), AES_256(256);

        final int bits;

        AESType(int bits) {
            this.bits = bits;
        }
    }

    public enum PresenceAction {
        JOIN, LEFT
    }

    private AES() {
    }
}
