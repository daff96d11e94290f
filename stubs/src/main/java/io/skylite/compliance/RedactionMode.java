/* Stand-in for the outside library io.skylite.compliance (no registry serves it): how a detected value is replaced. */
package io.skylite.compliance;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/** How a detected value is replaced in the scanned text. */
public enum RedactionMode {
    /** Every character becomes {@code *}, so the length stays visible. */
    MASK,
    /** The value becomes {@code [REDACTED]}. */
    REDACT,
    /** The value becomes its type in brackets, e.g. {@code [EMAIL]}. */
    TAG,
    /** The value becomes the first 16 hex digits of SHA-256(salt + value), so equal values stay joinable. */
    HASH;

    public String toWire() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static RedactionMode fromWire(String wire) {
        for (RedactionMode m : values()) {
            if (m.toWire().equals(wire)) {
                return m;
            }
        }
        throw new IllegalArgumentException("unknown redaction mode [" + wire + "]");
    }

    String apply(String value, SensitiveType type, String salt) {
        return switch (this) {
            case MASK -> "*".repeat(value.length());
            case REDACT -> "[REDACTED]";
            case TAG -> "[" + type.toWire().toUpperCase(Locale.ROOT) + "]";
            case HASH -> {
                try {
                    byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + value).getBytes(StandardCharsets.UTF_8));
                    yield HexFormat.of().formatHex(d, 0, 8);
                } catch (NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
