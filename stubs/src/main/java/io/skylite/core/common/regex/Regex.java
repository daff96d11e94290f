/* Stand-in for the host node API (no registry serves it): glob matching where * matches any run of characters. */
package io.skylite.core.common.regex;

import java.util.Locale;

public final class Regex {
    private Regex() {}

    public static boolean simpleMatch(String pattern, String str, boolean caseInsensitive) {
        if (pattern == null || str == null) return false;
        if (caseInsensitive) {
            pattern = pattern.toLowerCase(Locale.ROOT);
            str = str.toLowerCase(Locale.ROOT);
        }
        return match(pattern, 0, str, 0);
    }

    private static boolean match(String p, int pi, String s, int si) {
        while (pi < p.length()) {
            char c = p.charAt(pi);
            if (c == '*') {
                while (pi < p.length() && p.charAt(pi) == '*') pi++;
                if (pi == p.length()) return true;
                for (int k = si; k <= s.length(); k++) {
                    if (match(p, pi, s, k)) return true;
                }
                return false;
            }
            if (si >= s.length() || s.charAt(si) != c) return false;
            pi++;
            si++;
        }
        return si == s.length();
    }
}
