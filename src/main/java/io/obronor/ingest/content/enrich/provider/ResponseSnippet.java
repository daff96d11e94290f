/*
 * Shortens a provider's error response body for an exception message. The result is at most
 * MAX_CHARS characters plus an ellipsis, with control characters such as line breaks replaced by
 * spaces, so a large or multi-line body neither floods the log nor forges log lines.
 */
package io.obronor.ingest.content.enrich.provider;

/**
 * Log-safe excerpt of an HTTP response body.
 */
public final class ResponseSnippet {

    /** Longest excerpt kept, in characters. */
    static final int MAX_CHARS = 256;

    private ResponseSnippet() {
    }

    /** Returns the excerpt; a null or empty body gives "<empty body>". */
    public static String of(String body) {
        if (body == null || body.isEmpty()) {
            return "<empty body>";
        }
        boolean cut = body.length() > MAX_CHARS;
        StringBuilder out = new StringBuilder(cut ? body.substring(0, MAX_CHARS) : body);
        for (int i = 0; i < out.length(); i++) {
            if (Character.isISOControl(out.charAt(i))) {
                out.setCharAt(i, ' ');
            }
        }
        return cut ? out.append("...").toString() : out.toString();
    }
}
