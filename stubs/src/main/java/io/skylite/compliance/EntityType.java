/* Stand-in for the outside library io.skylite.compliance (no registry serves it): the built-in entity types. */
package io.skylite.compliance;

import java.math.BigInteger;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** Built-in entity types, each found by its own pattern and, where the format has one, a checksum. */
public enum EntityType implements SensitiveType {
    EMAIL("contact", "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}", s -> true),
    CREDIT_CARD("financial", "(?<![\\d-])\\d(?:[ -]?\\d){12,18}(?!\\d)", EntityType::luhn),
    US_SSN("national_id", "(?<![\\d-])(?!000|666|9\\d\\d)\\d{3}-(?!00)\\d{2}-(?!0000)\\d{4}(?![\\d-])", s -> true),
    IBAN("financial", "\\b[A-Z]{2}\\d{2}(?: ?[A-Z0-9]{4}){2,7}(?: ?[A-Z0-9]{1,3})?\\b", EntityType::iban),
    IP_ADDRESS("network", "(?<![\\w.])(?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)(?!\\w|\\.\\d)", s -> true),
    // 10 to 15 digits (E.164 allows 15); dotted quads are addresses, not numbers.
    PHONE("contact", "(?<![\\w+.-])\\+?\\(?\\d[\\d ().-]{6,}\\d(?!\\w)", EntityType::phone),
    MEDICAL_RECORD("health", "(?i)(?<=\\bMRN[:#]?\\s?)\\d{6,10}\\b", s -> true),
    AWS_ACCESS_KEY("credential", "\\b(?:AKIA|ASIA)[0-9A-Z]{16}\\b", s -> true);

    private static final Pattern DOTTED_QUAD = Pattern.compile("\\d{1,3}(?:\\.\\d{1,3}){3}");

    private final String category;
    final Pattern pattern;
    final Predicate<String> valid;

    EntityType(String category, String regex, Predicate<String> valid) {
        this.category = category;
        this.pattern = Pattern.compile(regex);
        this.valid = valid;
    }

    @Override
    public String toWire() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String category() {
        return category;
    }

    public static EntityType fromWire(String wire) {
        for (EntityType t : values()) {
            if (t.toWire().equals(wire)) {
                return t;
            }
        }
        throw new IllegalArgumentException("unknown entity type [" + wire + "]");
    }

    private static boolean luhn(String s) {
        int sum = 0;
        boolean twice = false;
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                int d = c - '0';
                if (twice && (d *= 2) > 9) {
                    d -= 9;
                }
                sum += d;
                twice = !twice;
            }
        }
        return sum % 10 == 0;
    }

    /** ISO 13616: the country and check digits move to the end, letters become 10..35, mod 97 is 1. */
    private static boolean iban(String s) {
        String compact = s.replace(" ", "");
        if (compact.length() < 15 || compact.length() > 34) {
            return false;
        }
        StringBuilder digits = new StringBuilder();
        for (char c : (compact.substring(4) + compact.substring(0, 4)).toCharArray()) {
            digits.append(Character.digit(c, 36));
        }
        return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
    }

    private static boolean phone(String s) {
        long digits = s.chars().filter(Character::isDigit).count();
        return digits >= 10 && digits <= 15 && !DOTTED_QUAD.matcher(s).matches();
    }
}
