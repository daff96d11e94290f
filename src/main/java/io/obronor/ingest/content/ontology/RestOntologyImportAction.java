package io.obronor.ingest.content.ontology;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * {@code POST /_plugins/_ontology/{vocabulary}/_import} — imports an ontology into the vocabulary
 * index of that name, through the {@link OntologyImportAction} transport action.
 *
 * <p>Body: {@code {"uri": "...", "format": "edge_list"|"rdf", "delimiter": ",", "predicate": "...",
 * "profile": "skos"|"owl", "batch_size": 500, "max_concepts": 100000, "reference_config": {...}}};
 * only {@code uri} is required.</p>
 */
public class RestOntologyImportAction extends BaseRestHandler {

    private static final Set<String> KEYS =
        Set.of("uri", "format", "delimiter", "predicate", "profile", "batch_size", "max_concepts", "reference_config");

    @Override
    public String getName() {
        return "ontology_import_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_ontology/{vocabulary}/_import"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // The body is parsed here, on the REST thread, so a malformed body fails before any
        // transport call. A missing body leaves uri unset, which the request's validation refuses.
        Map<String, Object> body = Map.of();
        if (request.hasContent()) {
            try (XContentParser parser = request.contentParser()) {
                body = parser.map();
            }
        }
        for (String key : body.keySet()) {
            if (KEYS.contains(key) == false) {
                throw new IllegalArgumentException("unknown ontology import parameter [" + key + "]");
            }
        }
        OntologyImportRequest importRequest = new OntologyImportRequest(
            request.param("vocabulary"),
            string(body, "uri"),
            string(body, "format"),
            string(body, "delimiter"),
            string(body, "predicate"),
            string(body, "profile"),
            integer(body, "batch_size", OntologyImportRequest.DEFAULT_BATCH_SIZE),
            integer(body, "max_concepts", OntologyImportRequest.DEFAULT_MAX_CONCEPTS),
            referenceConfig(body.get("reference_config"))
        );
        return channel -> client.execute(OntologyImportAction.INSTANCE, importRequest, new RestToXContentListener<>(channel));
    }

    private static String string(Map<String, Object> body, String key) {
        Object value = body.get(key);
        return value == null ? null : value.toString();
    }

    private static int integer(Map<String, Object> body, String key, int defaultValue) {
        Object value = body.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return value instanceof Number number ? Math.toIntExact(number.longValue()) : Integer.parseInt(value.toString());
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalArgumentException("[" + key + "] must be an integer, got [" + value + "]");
        }
    }

    /** Values are turned into strings, as the processors do with their reference_config. */
    private static Map<String, String> referenceConfig(Object value) {
        if (value == null) {
            return Map.of();
        }
        if (!(value instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("[reference_config] must be an object");
        }
        Map<String, String> config = new HashMap<>();
        map.forEach((k, v) -> config.put(String.valueOf(k), String.valueOf(v)));
        return config;
    }
}
