package com.evvania.katalon.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text that the program hands to the processes it starts (e.g. a URL that carries a token) so that it
 * does not stand in their arguments as it is. The default key is the one the execution side decrypts with.
 */
public class CryptoUtil {

    private static final String DEFAULT_PASSPHRASE = "evvania-execution";

    private static final byte[] DEFAULT_SALT = { 0x45, 0x76, 0x76, 0x61, 0x6e, 0x69, 0x61, 0x21 };

    private static final int DEFAULT_ITERATIONS = 1000;

    private CryptoUtil() {
    }

    /**
     * The text with the default key.
     */
    public static CryptoInfo getDefault(String plainText) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] key = factory
                .generateSecret(new PBEKeySpec(DEFAULT_PASSPHRASE.toCharArray(), DEFAULT_SALT, DEFAULT_ITERATIONS, 128))
                .getEncoded();
        return new CryptoInfo(plainText, new SecretKeySpec(key, "AES"));
    }

    /**
     * Base64 of a random IV followed by the AES/CBC cipher text of the UTF-8 text.
     */
    public static String encode(CryptoInfo info) throws UnsupportedEncodingException, GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, info.key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(info.plainText.getBytes("UTF-8"));
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return Base64.getEncoder().encodeToString(result);
    }

    /**
     * A text and the key it is encrypted with.
     */
    public static class CryptoInfo {

        private final String plainText;

        private final SecretKeySpec key;

        private CryptoInfo(String plainText, SecretKeySpec key) {
            this.plainText = plainText;
            this.key = key;
        }
    }
}
