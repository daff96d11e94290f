package io.obronor.ingest.content.reference;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Renders a URL or URI for messages and logs without the parts that can carry secrets.
 *
 * <p>Only {@code scheme://host[:port]/path} is kept: userinfo, query and fragment are dropped, so
 * presigned signatures ({@code X-Amz-Signature}, {@code X-Goog-Signature}) and SAS tokens
 * ({@code sig=}) never reach an error message. It never throws, since it is used on error paths.
 */
public final class RedactedUrl {

    private RedactedUrl() {
    }

    public static String of(URI uri) {
        if (uri == null) {
            return "null";
        }
        if (uri.isOpaque()) {
            // mailto:x or similar: nothing but the scheme is safe to show.
            return uri.getScheme() + ":<redacted>";
        }
        StringBuilder sb = new StringBuilder();
        if (uri.getScheme() != null) {
            sb.append(uri.getScheme()).append("://");
        }
        if (uri.getHost() != null) {
            sb.append(uri.getHost());
            if (uri.getPort() >= 0) {
                sb.append(':').append(uri.getPort());
            }
        } else if (uri.getRawAuthority() != null) {
            // A registry-based authority (e.g. a bucket name with '_') has no host; drop userinfo.
            String authority = uri.getRawAuthority();
            sb.append(authority.substring(authority.lastIndexOf('@') + 1));
        }
        if (uri.getRawPath() != null) {
            sb.append(uri.getRawPath());
        }
        return sb.toString();
    }

    public static String of(URL url) {
        return url == null ? "null" : of(url.toString());
    }

    public static String of(String url) {
        if (url == null) {
            return "null";
        }
        try {
            return of(new URI(url));
        } catch (URISyntaxException e) {
            // Not a valid URI: cut at the query or fragment and drop any userinfo by hand.
            String s = url;
            int cut = indexOfAny(s, '?', '#');
            if (cut >= 0) {
                s = s.substring(0, cut);
            }
            int start = s.indexOf("//");
            if (start >= 0) {
                int at = s.indexOf('@', start + 2);
                int slash = s.indexOf('/', start + 2);
                if (at >= 0 && (slash < 0 || at < slash)) {
                    s = s.substring(0, start + 2) + s.substring(at + 1);
                }
            }
            return s;
        }
    }

    private static int indexOfAny(String s, char a, char b) {
        int i = s.indexOf(a), j = s.indexOf(b);
        return i < 0 ? j : (j < 0 ? i : Math.min(i, j));
    }
}
