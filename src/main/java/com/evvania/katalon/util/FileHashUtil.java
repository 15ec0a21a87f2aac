package com.evvania.katalon.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class FileHashUtil {

    private FileHashUtil() {
    }

    /**
     * The lower-case hex digest of the text's UTF-8 bytes, e.g. algorithm "MD5" or "SHA-256".
     */
    public static String hash(String content, String algorithm) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        return HexFormat.of().formatHex(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
    }
}
