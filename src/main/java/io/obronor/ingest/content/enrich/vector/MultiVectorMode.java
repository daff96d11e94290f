package io.obronor.ingest.content.enrich.vector;

import java.util.Locale;

/**
 * Interpretation mode for the ordered row list returned by the embedding provider.
 *
 * <ul>
 *   <li>{@link #TOKEN} — treat rows as token/vector positions within a group.</li>
 *   <li>{@link #COLLECT} — treat rows as a collection of vectors on one document field.</li>
 * </ul>
 *
 * <p>Wire form is {@code "token"} / {@code "collect"} (lower case). The aliases
 * {@code "late_interaction"} / {@code "li"} map to {@link #TOKEN}.
 */
public enum MultiVectorMode {
    /** Collection of vectors on one document field. */
    COLLECT,
    /** Token vector arrays. */
    TOKEN;

    /**
     * Parses the {@code multi_vector.mode} config value.
     *
     * @param value value as string; null or empty maps to {@link #COLLECT}
     * @return the matching mode
     */
    public static MultiVectorMode fromString(String value) {
        // Null or empty gives COLLECT. A whitespace-only value trims to "" and throws instead.
        if (value == null || value.isEmpty()) {
            return COLLECT;
        }
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "collect" -> COLLECT;
            // The aliases are accepted on input only; wireName always emits "token".
            case "token", "late_interaction", "li" -> TOKEN;
            default -> throw new IllegalArgumentException(
                    "multi_vector.mode must be [collect] or [token], got [" + value + "]");
        };
    }

    /**
     * @return canonical lowercase wire name for {@code multi_vector.mode}
     */
    public String wireName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
