package com.wellara.luban.comm.conn.core.crypto;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts the handshake request with the server's RSA public key (RSA/ECB/PKCS1Padding).
 */
public abstract class RsaManager {

    public static class PublicKey {
        /**
         * The id the server knows the key pair by; fits in an unsigned byte.
         */
        public final int publicId;
        /**
         * Base64 of the X.509 encoded key.
         */
        public final String key;

        public PublicKey(int publicId, String key) {
            this.publicId = publicId;
            this.key = key;
        }
    }

    public abstract PublicKey getPublicKey();

    public byte[] encrypt(byte[] data) {
        try {
            byte[] encoded = Base64.decode(getPublicKey().key, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("rsa encrypt failed", e);
        }
    }
}
