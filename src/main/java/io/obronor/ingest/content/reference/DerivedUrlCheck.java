package io.obronor.ingest.content.reference;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

/**
 * Backstop for URLs a resolver derives (public object URLs, presigned URLs) before they are handed
 * out: the URL must point where the configuration says it should.
 *
 * <p>With a configured endpoint, scheme, host and port must equal the endpoint's. Without one, the
 * URL must be https and its host must lie under the provider's host.
 */
final class DerivedUrlCheck {

    /** Covers virtual-hosted {@code {bucket}.s3.{region}.amazonaws.com} and path-style {@code s3.{region}.amazonaws.com}. */
    static final String AWS_S3_HOST = "amazonaws.com";
    /** Covers {@code {account}.blob.core.windows.net}. */
    static final String AZURE_BLOB_HOST = "blob.core.windows.net";

    private DerivedUrlCheck() {
    }

    static URL requireExpectedEndpoint(URL derived, String configuredEndpoint, String expectedHost, String service)
            throws IOException {
        String scheme = derived.getProtocol().toLowerCase(Locale.ROOT);
        String host = derived.getHost().toLowerCase(Locale.ROOT);
        if (configuredEndpoint != null && configuredEndpoint.isEmpty() == false) {
            URI endpoint;
            try {
                endpoint = new URI(configuredEndpoint.trim());
            } catch (URISyntaxException e) {
                throw new IOException(service + " [endpoint] is not a valid URL", e);
            }
            String endpointScheme = endpoint.getScheme() == null ? "" : endpoint.getScheme().toLowerCase(Locale.ROOT);
            String endpointHost = endpoint.getHost() == null ? "" : endpoint.getHost().toLowerCase(Locale.ROOT);
            if (scheme.equals(endpointScheme) && host.equals(endpointHost)
                    && port(derived.getPort(), scheme) == port(endpoint.getPort(), endpointScheme)) {
                return derived;
            }
        } else if (scheme.equals("https") && host.endsWith("." + expectedHost)) {
            return derived;
        }
        throw new IOException(service + " derived URL [" + RedactedUrl.of(derived)
            + "] does not point at the expected endpoint");
    }

    private static int port(int port, String scheme) {
        if (port >= 0) {
            return port;
        }
        return scheme.equals("https") ? 443 : 80;
    }
}
