package io.obronor.ingest.content.extract;

import io.skylite.core.common.bytes.BytesArray;
import io.skylite.core.common.bytes.BytesReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses multipart/related bodies into individual parts by boundary.
 */
public final class MultipartRelatedParser {

    private static final byte CR = 0x0D;
    private static final byte LF = 0x0A;

    /**
     * A single part within a multipart body.
     */
    public static final class Part {
        private final Map<String, String> headers;
        private final BytesReference body;

        public Part(Map<String, String> headers, BytesReference body) {
            // The map is wrapped, not copied, so later changes to the map passed in show through.
            this.headers = Collections.unmodifiableMap(headers);
            this.body = body;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public BytesReference getBody() {
            return body;
        }

        /**
         * Returns the Content-Type header value for this part, or null if absent.
         */
        public String getContentType() {
            // parseHeaders lowercases keys, so lookups must use lowercase. Headerless parts return
            // null.
            return headers.get("content-type");
        }
    }

    /**
     * Parses a multipart body into its component parts.
     *
     * @param body     full multipart body
     * @param boundary boundary string (without "--" prefix)
     * @return ordered list of parts
     */
    public static List<Part> parse(BytesReference body, String boundary) {
        if (body == null || body.length() == 0) {
            throw new IllegalArgumentException("Multipart body is empty");
        }
        if (boundary == null || boundary.isEmpty()) {
            throw new IllegalArgumentException("Multipart boundary is empty");
        }

        byte[] bodyBytes = BytesReference.toBytes(body);
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        byte[] closeDelimiter = ("--" + boundary + "--").getBytes(StandardCharsets.US_ASCII);

        List<Part> parts = new ArrayList<>();
        int pos = 0;

        // Find the first boundary
        int firstDelimiter = indexOf(bodyBytes, delimiter, pos);
        if (firstDelimiter == -1) {
            throw new IllegalArgumentException(
                "Multipart boundary [" + boundary + "] not found in body"
            );
        }
        pos = firstDelimiter + delimiter.length;

        // Skip the rest of the first boundary line (CRLF or LF)
        pos = skipLineBreak(bodyBytes, pos);

        while (pos < bodyBytes.length) {
            // Check whether the preceding boundary was the closing one
            if (startsWith(bodyBytes, closeDelimiter, pos - delimiter.length - 2)
                || startsWith(bodyBytes, closeDelimiter, pos - delimiter.length)) {
                break;
            }

            // Find the next boundary
            int nextDelimiter = indexOf(bodyBytes, delimiter, pos);
            // Without a close delimiter, parsing ends at the last delimiter found, and bytes after
            // it are not returned as a part.
            if (nextDelimiter == -1) {
                // No more boundaries; stop parsing
                break;
            }

            // Part body ends before the CRLF preceding the next boundary
            int partEnd = nextDelimiter;
            // The line break before a delimiter belongs to the delimiter, not to the part: in
            // "data\r\n--b" the part ends after "data".
            // A line break already taken as the end of the previous delimiter line is not taken
            // again, so a delimiter line followed at once by the next gives an empty part.
            if (partEnd - 2 >= pos && bodyBytes[partEnd - 2] == CR && bodyBytes[partEnd - 1] == LF) {
                partEnd -= 2;
            } else if (partEnd - 1 >= pos && bodyBytes[partEnd - 1] == LF) {
                partEnd -= 1;
            }

            // Parse part: headers followed by blank line, then body
            int headerEnd = findBlankLine(bodyBytes, pos, partEnd);

            if (headerEnd == -1) {
                // No blank line found — treat entire part as body with no headers
                BytesReference partBody = new BytesArray(bodyBytes, pos, partEnd - pos);
                parts.add(new Part(Collections.emptyMap(), partBody));
            } else {
                Map<String, String> headers = parseHeaders(bodyBytes, pos, headerEnd);
                int bodyStart = skipBlankLine(bodyBytes, headerEnd);
                // skipBlankLine is bounded by the array, not by partEnd, so bodyStart can pass
                // partEnd. The clamp then gives an empty body instead of a negative length.
                int bodyLength = Math.max(0, partEnd - bodyStart);
                BytesReference partBody = new BytesArray(bodyBytes, bodyStart, bodyLength);
                parts.add(new Part(headers, partBody));
            }

            pos = nextDelimiter + delimiter.length;

            // After boundary delimiter, check for "--" (end of multipart)
            if (pos + 2 <= bodyBytes.length
                && bodyBytes[pos] == '-' && bodyBytes[pos + 1] == '-') {
                break;
            }

            // Skip line break after boundary delimiter
            pos = skipLineBreak(bodyBytes, pos);
        }

        return parts;
    }

    /**
     * Extracts the boundary parameter from a Content-Type header value.
     *
     * @param contentType full Content-Type header (e.g. "multipart/related; type=application/json; boundary=xyz")
     * @return the boundary string
     * @throws IllegalArgumentException if no boundary parameter found
     */
    public static String extractBoundary(String contentType) {
        if (contentType == null) {
            throw new IllegalArgumentException("Content-Type header is null");
        }

        String lower = contentType.toLowerCase(Locale.ROOT);
        // The search runs on the lowercased copy so that "Boundary=" is found. The value is cut
        // from the original string because boundaries are case-sensitive.
        int idx = lower.indexOf("boundary=");
        if (idx == -1) {
            throw new IllegalArgumentException(
                "No boundary parameter in Content-Type [" + contentType + "]"
            );
        }

        String value = contentType.substring(idx + "boundary=".length()).trim();

        // Strip quotes if present; the closing quote may be followed by further parameters
        int closingQuote = value.indexOf('"', 1);
        if (value.startsWith("\"") && closingQuote > 0) {
            value = value.substring(1, closingQuote);
        }

        // Strip anything after a semicolon (e.g., "boundary=xyz;foo=bar")
        int semi = value.indexOf(';');
        if (semi != -1) {
            value = value.substring(0, semi).trim();
        }

        if (value.isEmpty()) {
            throw new IllegalArgumentException(
                "Empty boundary parameter in Content-Type [" + contentType + "]"
            );
        }
        return value;
    }

    // ---- helpers ----

    private static int indexOf(byte[] haystack, byte[] needle, int offset) {
        // Returns the first match at or after offset, or -1 when fewer than needle.length bytes
        // remain.
        outer:
        for (int i = offset; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static boolean startsWith(byte[] haystack, byte[] prefix, int offset) {
        // Offsets outside the array return false instead of throwing, including the negative ones
        // the close-delimiter look-back can produce.
        if (offset < 0 || offset + prefix.length > haystack.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (haystack[offset + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the position of the blank line (CRLF CRLF or LF LF) separating headers from body.
     * Returns the index of the first CR or LF that starts the blank line, or -1 if not found.
     */
    private static int findBlankLine(byte[] data, int start, int end) {
        // The returned index is also where the last header line ends, so the header block stops
        // there. All four CRLF CRLF bytes must lie before end.
        for (int i = start; i < end - 1; i++) {
            // CRLF CRLF
            if (data[i] == CR && i + 3 < end && data[i + 1] == LF && data[i + 2] == CR && data[i + 3] == LF) {
                return i;
            }
            // LF LF
            if (data[i] == LF && data[i + 1] == LF) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Skips past a CRLF, LF, or returns position unchanged if neither is present.
     */
    private static int skipLineBreak(byte[] data, int pos) {
        if (pos < data.length && data[pos] == CR) {
            pos++;
        }
        if (pos < data.length && data[pos] == LF) {
            pos++;
        }
        return pos;
    }

    /**
     * Skips a blank line (CRLF, LF, CRLFCRLF prefix, or LFLF prefix).
     */
    private static int skipBlankLine(byte[] data, int pos) {
        // We're at the first CR/LF of the blank-line-separator
        if (pos < data.length && data[pos] == CR) pos++;
        // Each step is optional. "\r\n\r\n", "\n\n" and mixed forms such as "\n\r\n" are consumed
        // as far as they match.
        if (pos < data.length && data[pos] == LF) pos++;
        if (pos < data.length && data[pos] == CR) pos++;
        if (pos < data.length && data[pos] == LF) pos++;
        return pos;
    }

    /**
     * Parses header lines between {@code from} (inclusive) and {@code to} (exclusive).
     * Returns a map with lowercase header keys.
     */
    private static Map<String, String> parseHeaders(byte[] data, int from, int to) {
        String headerBlock = new String(data, from, to - from, StandardCharsets.US_ASCII);
        Map<String, String> headers = new LinkedHashMap<>();
        // Splits on CRLF or LF. Lines with no colon or a leading colon are dropped, and a repeated
        // key keeps its last value.
        for (String line : headerBlock.split("\\r?\\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                headers.put(key, value);
            }
        }
        return headers;
    }

    private MultipartRelatedParser() {
        // utility class
    }
}
