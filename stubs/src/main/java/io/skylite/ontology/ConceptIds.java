/* Stand-in for the outside library io.skylite.ontology (no registry serves it): stable ids for concept keys. */
package io.skylite.ontology;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps a concept key (an IRI, or a node name of an edge list) to a {@code long} id. The id is a
 * hash of the key alone, so the same key gets the same id in every import, whatever the input
 * order; a collision between two keys within one import is refused rather than merged.
 */
public final class ConceptIds {

    private final Map<Long, String> keys = new HashMap<>();

    public ConceptIds() {}

    /** The id of this key: the first 63 bits of its SHA-256. */
    public long id(String key) {
        long id = hash(key);
        String prior = keys.putIfAbsent(id, key);
        if (prior != null && prior.equals(key) == false) {
            throw new IllegalStateException("concepts [" + prior + "] and [" + key + "] hash to the same id [" + id + "]");
        }
        return id;
    }

    private static long hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            long id = 0;
            for (int i = 0; i < 8; i++) {
                id = (id << 8) | (digest[i] & 0xFF);
            }
            return id & Long.MAX_VALUE;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
