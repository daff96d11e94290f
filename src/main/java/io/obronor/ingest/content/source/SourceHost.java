/*
 * Turns a URI's authority into one comparable host string and decides whether that host names an
 * internal address. of() extracts and normalizes the host, with a raw-authority fallback for
 * object-store schemes. isInternal(String) checks fixed names and zone ids, then uses literal()
 * and looseIpv4() to read IPv6 or loosely written IPv4 literals. A literal is then classified by
 * address range. Host names that are neither listed nor literals are reported as external.
 */
package io.obronor.ingest.content.source;

import java.net.IDN;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Host normalization and internal-host classification for the source policy.
 *
 * <p>Loose IPv4 spellings such as {@code 0x7f.1} or {@code 0177.0.0.1} are parsed, so a
 * host is classified by the address it names rather than by how it is written.
 */
final class SourceHost {

    /**
     * Schemes whose host is an object-store bucket or container name rather than a
     * network address. The internal-host guard skips them.
     */
    static final Set<String> OBJECT_STORE_SCHEMES = Set.of("s3", "gs", "gcs", "az", "azure");

    /**
     * Host names always treated as internal: loopback aliases and cloud metadata endpoints.
     * Matched after normalization.
     */
    private static final Set<String> INTERNAL_NAMES = Set.of(
            "localhost",
            "localhost.localdomain",
            "ip6-localhost",
            "ip6-loopback",
            "metadata",
            "metadata.google.internal",
            "instance-data",
            "instance-data.ec2.internal"
    );

    /** Hex digits, colons and dots with at least one colon: taken as an IPv6 literal. */
    private static final Pattern IPV6_LITERAL = Pattern.compile("[0-9a-f:.]*:[0-9a-f:.]*");

    /**
     * Not instantiable.
     */
    private SourceHost() {
    }

    /** The comparable host of {@code uri}, or {@code null} if there is none. */
    static String of(URI uri) {
        // Lowercased so the OBJECT_STORE_SCHEMES check ignores case.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost();
        // java.net.URI leaves getHost null when the authority is not a valid server name, for
        // example a bucket name containing an underscore; for object-store schemes the raw
        // authority is used instead.
        if (host == null && OBJECT_STORE_SCHEMES.contains(scheme)) {
            String authority = uri.getRawAuthority();
            if (authority == null || authority.isEmpty()
                    || authority.contains("@") || authority.contains(":")
                    || authority.contains("%")) {
                // A userinfo, a port or an escape in the authority leaves no usable host.
                return null;
            }
            // The raw authority still goes through normalize, so case and trailing dots are folded
            // here too.
            host = authority;
        }
        // A null result makes Target.of return null, so the URI is refused while enforcing.
        return host == null ? null : normalize(host);
    }

    /** One spelling per host: unbracketed, lowercased, trailing dots removed, and punycoded. */
    static String normalize(String host) {
        String value = host.trim();
        // URI.getHost returns an IPv6 literal in brackets; removing them lets patterns and
        // literal() see the bare address.
        if (value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
        }
        value = value.toLowerCase(Locale.ROOT);
        // Example: Example.COM. becomes example.com, the same spelling a pattern host is reduced
        // to.
        while (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1);
        }
        // A blank or all-dot host counts as no host.
        if (value.isEmpty()) {
            return null;
        }
        if (value.indexOf(':') >= 0) {
            // An IPv6 literal is returned as written; IDN conversion applies to names only.
            return value;
        }
        // IDN.toASCII throws IllegalArgumentException for a label it cannot convert, and such a
        // host is treated as absent.
        try {
            // Unassigned code points are allowed.
            value = IDN.toASCII(value, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return value;
    }

    /**
     * Whether {@code host} names an internal host, by name or by address literal.
     * A {@code null} host counts as internal.
     */
    static boolean isInternal(String host) {
        if (host == null) {
            return true;
        }
        // The suffix check covers any name under localhost, e.g. a.localhost.
        if (INTERNAL_NAMES.contains(host) || host.endsWith(".localhost")) {
            return true;
        }
        // A host carrying a zone id is treated as internal.
        if (host.indexOf('%') >= 0) {
            return true;
        }
        // Only literals reach the address check; any other name not listed above is reported as
        // external.
        InetAddress address = literal(host);
        return address != null && isInternal(address);
    }

    /** The address {@code host} spells as an IP literal, or {@code null} if it is not one. */
    static InetAddress literal(String host) {
        try {
            // Requiring a colon keeps plain names and IPv4 forms out of this branch.
            if (IPV6_LITERAL.matcher(host).matches()) {
                return InetAddress.getByName(host);
            }

            // Otherwise try the loose IPv4 forms.
            byte[] v4 = looseIpv4(host);
            // getByAddress with four bytes only wraps the address; nothing is resolved.
            return v4 == null ? null : InetAddress.getByAddress(v4);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Parses {@code host} as a loose IPv4 address: one to four dot-separated parts, each
     * decimal, octal with a leading {@code 0}, or hexadecimal with {@code 0x}, the last part
     * filling the remaining bytes. Returns {@code null} if it is not one.
     */
    static byte[] looseIpv4(String host) {
        // The -1 limit keeps empty parts, so a..b is rejected below instead of being shortened.
        String[] parts = host.split("\\.", -1);
        if (parts.length > 4) {
            return null;
        }

        long[] values = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // An empty part means this is not an address.
            if (part.isEmpty()) {
                return null;
            }
            try {
                if (part.startsWith("0x") || part.startsWith("0X")) {
                    // A bare 0x counts as zero.
                    values[i] = part.length() == 2 ? 0 : Long.parseLong(part.substring(2), 16);
                } else if (part.length() > 1 && part.charAt(0) == '0') {
                    // Example: 0177 parses as octal 177, which is 127; a digit 8 or 9 after the
                    // leading zero fails, and the host is not an address.
                    values[i] = Long.parseLong(part.substring(1), 8);
                } else {
                    values[i] = Long.parseLong(part, 10);
                }
            } catch (NumberFormatException e) {
                // Also catches values too large for a long and non-numeric parts, so ordinary
                // names such as example.com end here.
                return null;
            }
            // Negative parts are rejected.
            if (values[i] < 0) {
                return null;
            }
        }

        // Every part but the last is one byte; the last fills the remaining bytes.
        int n = parts.length;
        for (int i = 0; i < n - 1; i++) {
            if (values[i] > 255) {
                return null;
            }
        }
        // The last part fills 5 - n bytes: 32 bits for one part, 24 for two, 16 for three, 8 for
        // four.
        int lastBits = 8 * (5 - n);
        // Example: 0x7f.1 gives values [127, 1] with n = 2. The last part may be at most 2^24 - 1,
        // and the address is 127 << 24 | 1, which is 127.0.0.1.
        if (values[n - 1] > (1L << lastBits) - 1) {
            return null;
        }

        long address = 0;
        for (int i = 0; i < n - 1; i++) {
            address = (address << 8) | values[i];
        }
        address = (address << lastBits) | values[n - 1];
        // Unsigned shifts split the 32-bit value into bytes, most significant first.
        return new byte[] {
                (byte) (address >>> 24), (byte) (address >>> 16),
                (byte) (address >>> 8), (byte) address
        };
    }

    /**
     * Whether {@code address} is internal: loopback, any-local, link-local, site-local,
     * multicast, or one of the reserved ranges below.
     */
    static boolean isInternal(InetAddress address) {
        // isSiteLocalAddress covers the private IPv4 ranges and the IPv6 fec0::/10 prefix.
        if (address.isLoopbackAddress() || address.isAnyLocalAddress()
                || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isMulticastAddress()) {
            return true;
        }

        // InetAddress returns an IPv4-mapped IPv6 literal as a four-byte address, so such a
        // literal takes the IPv4 branch.
        byte[] bytes = address.getAddress();
        if (bytes.length == 4) {
            int first = bytes[0] & 0xff;
            int second = bytes[1] & 0xff;
            return first == 0                              // 0.0.0.0/8
                    || (first == 100 && second >= 64 && second <= 127) // RFC 6598
                    // 192.0.0.0/24, IETF protocol assignments
                    || (first == 192 && second == 0 && (bytes[2] & 0xff) == 0)
                    || (first == 198 && (second == 18 || second == 19)) // 198.18.0.0/15
                    || first >= 240;                       // 240.0.0.0/4 and broadcast
        }

        if (address instanceof Inet6Address) {
            if ((bytes[0] & 0xfe) == 0xfc) { // fc00::/7, unique local
                return true;
            }
            // These embed an IPv4 address, so classify the embedded address.
            if (allZero(bytes, 0, 12)      // ::/96, deprecated IPv4-compatible
                    || (bytes[0] == 0 && bytes[1] == 100 && (bytes[2] & 0xff) == 255
                            && (bytes[3] & 0xff) == 155 && allZero(bytes, 4, 12))) { // 64:ff9b::/96
                return isInternal(embedded(bytes, 12));
            }
            if ((bytes[0] & 0xff) == 0x20 && (bytes[1] & 0xff) == 0x02) { // 2002::/16, 6to4
                // A 6to4 address carries its IPv4 address in bytes 2 to 5, e.g. 2002:c0a8:101::
                // carries 192.168.1.1.
                return isInternal(embedded(bytes, 2));
            }
        }
        // Any other address, including global IPv6 outside the prefixes above, counts as external.
        return false;
    }

    /**
     * The range is half-open: from is included, to is not.
     */
    private static boolean allZero(byte[] bytes, int from, int to) {
        for (int i = from; i < to; i++) {
            if (bytes[i] != 0) {
                return false;
            }
        }
        return true;
    }

    private static InetAddress embedded(byte[] bytes, int offset) {
        try {
            return InetAddress.getByAddress(new byte[] {
                    bytes[offset], bytes[offset + 1], bytes[offset + 2], bytes[offset + 3]
            });
        } catch (UnknownHostException e) {
            // getByAddress fails only on an illegal array length, which four bytes never are.
            throw new IllegalStateException("a four-byte address is always valid", e);
        }
    }
}
