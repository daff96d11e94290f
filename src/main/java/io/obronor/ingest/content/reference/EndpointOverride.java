package io.obronor.ingest.content.reference;

import io.obronor.ingest.content.source.SourceAccessController;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Admission of an object-store {@code endpoint} override, shared by the cloud resolvers.
 *
 * <p>The endpoint decides where requests, and with them credentials, are sent. The object-store
 * URI itself is exempt from the internal-host guard, so the endpoint is put through the source
 * access policy instead. When the request would be signed with the node's own credentials
 * (neither anonymous nor credentials supplied with the request), the override is refused unless
 * {@code plugins.ingest_content.source.allow_endpoint_override_with_node_credentials} is set.
 * Runs before any client or presigner is built.
 */
final class EndpointOverride {

    /** Whose credentials a request to the endpoint would carry. */
    enum Credentials {
        /** No credentials at all. */
        ANONYMOUS,
        /** Credentials supplied with the request or its config. */
        SUPPLIED,
        /** The node's own credentials (default provider chain, application default credentials). */
        NODE
    }

    private EndpointOverride() {
    }

    static Credentials credentials(boolean anonymous, boolean requestSuppliedSecret) {
        if (anonymous) {
            return Credentials.ANONYMOUS;
        }
        return requestSuppliedSecret ? Credentials.SUPPLIED : Credentials.NODE;
    }

    /**
     * No-op without an {@code endpoint}. Otherwise the endpoint must be an absolute http(s) URL
     * without userinfo; it is authorized by the current controller (looked up at each call), and
     * with node credentials it also needs the controller's explicit permission.
     *
     * @throws IllegalArgumentException if the endpoint is malformed or node credentials would be sent
     */
    static void authorize(Map<String, String> config, Credentials credentials,
                          Supplier<SourceAccessController> sourceAccess, String service) {
        String endpoint = config.get("endpoint");
        if (endpoint == null || endpoint.isEmpty()) {
            return;
        }
        URI uri = parse(endpoint, service);
        SourceAccessController controller = sourceAccess == null ? null : sourceAccess.get();
        if (controller != null) {
            controller.authorize(uri);
        }
        if (credentials == Credentials.NODE
                && (controller == null || controller.allowEndpointOverrideWithNodeCredentials() == false)) {
            throw new IllegalArgumentException(service + " [endpoint] override [" + RedactedUrl.of(uri)
                + "] would be sent this node's own credentials; supply credentials or [anonymous] with the request, "
                + "or set plugins.ingest_content.source.allow_endpoint_override_with_node_credentials");
        }
    }

    private static URI parse(String endpoint, String service) {
        URI uri;
        try {
            uri = new URI(endpoint.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(service + " [endpoint] is not a valid URL");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if ((scheme.equals("http") == false && scheme.equals("https") == false) || uri.getHost() == null) {
            throw new IllegalArgumentException(service + " [endpoint] must be an absolute http or https URL");
        }
        if (uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException(service + " [endpoint] must not carry credentials in the URL");
        }
        return uri;
    }
}
