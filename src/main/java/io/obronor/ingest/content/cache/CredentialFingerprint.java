package io.obronor.ingest.content.cache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * A one-way fingerprint of credential material, for use in client cache keys.
 *
 * <p>Raw secrets never appear in cache keys or logs; a fingerprint still changes whenever any part
 * changes (a rotated key builds a new client). The digest is SHA-256 over the parts, each prefixed
 * by its length (or a null marker), so {@code ("ab", "c")} and {@code ("a", "bc")} differ, as do a
 * null and an empty part.
 */
public final class CredentialFingerprint {

    private CredentialFingerprint() {
    }

    /**
     * @param parts the credential parts, any of which may be null
     * @return the lowercase hex SHA-256 fingerprint
     */
    public static String of(String... parts) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
        if (parts != null) {
            for (String part : parts) {
                if (part == null) {
                    digest.update(ByteBuffer.allocate(4).putInt(-1).array());
                } else {
                    byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                    digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
                    digest.update(bytes);
                }
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
