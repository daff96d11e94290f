/*
 * Checks provider endpoint strings from provider_config before anything connects to them. parse
 * turns a raw string into an absolute http or https URI with no userinfo and throws
 * IllegalArgumentException naming the config key. validateSyntax applies parse to the "endpoint"
 * and "multi_vector_endpoint" entries only. authorize parses and then passes the URI to an
 * optional SourceAccessController. requireHttpsForNodeIdentity checks an already parsed URI and
 * rejects any scheme other than https.
 */
package io.obronor.ingest.content.enrich.provider;

import io.obronor.ingest.content.source.SourceAccessController;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;

/**
 * Validation and admission for provider endpoint URLs carried in {@code provider_config}.
 */
public final class ProviderEndpoints {

    /**
     * Only these keys are checked by validateSyntax, so a new endpoint-bearing key must be added
     * here to be validated.
     */
    private static final String[] ENDPOINT_KEYS = { "endpoint", "multi_vector_endpoint" };

    private ProviderEndpoints() {
    }

    /**
     * Parses {@code value} as an absolute HTTP(S) URL carrying no userinfo, or fails fast.
     *
     * @param value the raw endpoint string from {@code provider_config}
     * @param key   the provider_config key name, for error messages
     * @return the parsed URI
     * @throws IllegalArgumentException if the value is blank, not an absolute http(s) URL,
     *                                  or embeds userinfo credentials
     */
    public static URI parse(String value, String key) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("provider_config [" + key + "] must be a non-blank URL");
        }
        URI uri;
        try {
            // Trimming first lets surrounding whitespace pass, and the returned URI is built from
            // the trimmed text; the error message never echoes the value.
            uri = new URI(value.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("provider_config [" + key + "] is not a valid URL");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        // A null host rejects opaque forms such as "https:example" as well as authorities that
        // java.net.URI cannot parse as a server host.
        if ((scheme.equals("http") == false && scheme.equals("https") == false) || uri.getHost() == null) {
            throw new IllegalArgumentException("provider_config [" + key + "] must be an absolute http or https URL");
        }
        if (uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException("provider_config [" + key
                + "] must not carry credentials in the URL; use the provider's credential settings");
        }
        return uri;
    }

    /**
     * Validates the endpoint keys present in {@code providerConfig} syntactically. Other keys
     * are ignored.
     *
     * @throws IllegalArgumentException on the first unusable endpoint
     */
    public static void validateSyntax(Map<String, String> providerConfig) {
        // A missing config map means there is nothing to check.
        if (providerConfig == null) {
            return;
        }
        for (String key : ENDPOINT_KEYS) {
            String value = providerConfig.get(key);
            // Absent keys are skipped, but a present blank value still fails because parse rejects
            // blanks.
            if (value != null) {
                parse(value, key);
            }
        }
    }

    /**
     * Parses an endpoint and, when a {@link SourceAccessController} is given, admits it through
     * that controller.
     *
     * @return the parsed, admitted URI
     */
    public static URI authorize(SourceAccessController sourceAccess, String value, String key) {
        URI uri = parse(value, key);
        // With no controller only the syntax rules apply; otherwise the URI is returned only if
        // the controller's authorize returns normally.
        if (sourceAccess != null) {
            sourceAccess.authorize(uri);
        }
        return uri;
    }

    /**
     * Requires an https endpoint for requests that will carry this node's own cloud identity
     * token.
     *
     * @param endpoint the parsed endpoint
     * @param key      the provider_config key name, for error messages
     * @throws IllegalArgumentException if the endpoint does not use https
     */
    public static void requireHttpsForNodeIdentity(URI endpoint, String key) {
        // equalsIgnoreCase also treats a null scheme as not https, so a URI that did not come from
        // parse is rejected rather than passed.
        if ("https".equalsIgnoreCase(endpoint.getScheme()) == false) {
            throw new IllegalArgumentException("provider_config [" + key
                + "] must use https when no static credential is configured: the request would carry this"
                + " node's own cloud identity token");
        }
    }
}
