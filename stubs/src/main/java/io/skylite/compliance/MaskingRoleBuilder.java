/* Stand-in for the outside library io.skylite.compliance (no registry serves it): field modes to masked_fields. */
package io.skylite.compliance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns {@code field -> mode} into a security role's {@code masked_fields} entries, in the map's order:
 * {@code hash} is the plain field (the security layer's default hash), {@code mask} and {@code redact} are
 * pattern masks. {@code tag} names the type of a value, which a whole field does not have, so it is rejected.
 */
public final class MaskingRoleBuilder {

    private MaskingRoleBuilder() {
    }

    public static List<String> maskedFields(Map<String, RedactionMode> fields) {
        List<String> out = new ArrayList<>();
        fields.forEach((field, mode) -> out.add(switch (mode) {
            case HASH -> field;
            case MASK -> field + "::/./::*";
            case REDACT -> field + "::/.+/::[REDACTED]";
            case TAG -> throw new IllegalArgumentException(
                "field '" + field + "': redaction mode 'tag' has no masked_fields form; use hash, mask or redact");
        }));
        return out;
    }
}
