/*
 * Computes a file's SHA-256 by streaming it through a DigestInputStream, so the file is never held
 * in memory at once.
 */
package com.evvania.katalon.external.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class HashUtils {

    private HashUtils() {
    }

    /**
     * SHA-256 of the file's content, in lower-case hex.
     */
    public static String getFileHash(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only fits the checked exception
            // into the method's IOException.
            throw new IOException(e);
        }
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            // Reading to the end feeds each byte into the digest; the bytes themselves are
            // discarded.
            in.transferTo(OutputStream.nullOutputStream());
        }
        // Called after the stream is closed; gives 64 lower-case hex characters.
        return HexFormat.of().formatHex(digest.digest());
    }
}
