/* Stand-in node (the host program, which no registry serves): the node client; documents, searches and admin
 * calls run synchronously on the in-memory indices and the ingest service. */
package io.skylite.node;

import io.skylite.common.action.ActionListener;
import io.skylite.common.xcontent.XContentType;
import io.skylite.core.action.ActionFuture;
import io.skylite.core.action.PlainActionFuture;
import io.skylite.core.action.admin.indices.create.CreateIndexRequest;
import io.skylite.core.action.admin.indices.exists.IndicesExistsRequest;
import io.skylite.core.action.admin.indices.exists.IndicesExistsResponse;
import io.skylite.core.action.admin.indices.mapping.put.PutMappingRequest;
import io.skylite.core.action.admin.indices.refresh.RefreshRequest;
import io.skylite.core.action.bulk.BulkItemResponse;
import io.skylite.core.action.bulk.BulkRequest;
import io.skylite.core.action.bulk.BulkResponse;
import io.skylite.core.action.clustermanager.AcknowledgedResponse;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.index.IndexResponse;
import io.skylite.core.action.ingest.SimulatePipelineRequest;
import io.skylite.core.action.ingest.SimulatePipelineResponse;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.client.AdminClient;
import io.skylite.core.client.ClusterAdminClient;
import io.skylite.core.client.IndicesAdminClient;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.ingest.IngestDocument;
import io.skylite.core.ingest.IngestService;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

final class LocalNodeClient extends NodeClient implements AdminClient, ClusterAdminClient, IndicesAdminClient {
    private final Indices indices;
    private final Supplier<IngestService> ingest;

    LocalNodeClient(Indices indices, Supplier<IngestService> ingest) {
        this.indices = indices;
        this.ingest = ingest;
    }

    private static <T> ActionFuture<T> run(Supplier<T> body) {
        PlainActionFuture<T> future = new PlainActionFuture<>();
        try {
            future.onResponse(body.get());
        } catch (Exception e) {
            future.onFailure(e);
        }
        return future;
    }

    @Override
    public AdminClient admin() {
        return this;
    }

    @Override
    public ClusterAdminClient cluster() {
        return this;
    }

    @Override
    public IndicesAdminClient indices() {
        return this;
    }

    /** Runs the document through its pipeline, if any, and stores it unless the pipeline dropped it. */
    IndexResponse indexDocument(IndexRequest request) throws Exception {
        String id = request.id() == null ? Indices.newId() : request.id();
        Map<String, Object> source = request.sourceAsMap();
        String index = request.index();
        if (request.getPipeline() != null) {
            IngestDocument doc = ingest.get().executePipeline(request.getPipeline(), new IngestDocument(index, id, source));
            if (doc == null) return new IndexResponse(index, id, "noop");
            index = (String) doc.getSourceAndMetadata().get(IngestDocument.Metadata.INDEX.getFieldName());
            source = doc.getSource();
        }
        return new IndexResponse(index, id, indices.put(index, id, source));
    }

    @Override
    public ActionFuture<IndexResponse> index(IndexRequest request) {
        return run(() -> {
            try {
                return indexDocument(request);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public ActionFuture<BulkResponse> bulk(BulkRequest request) {
        return run(() -> {
            List<BulkItemResponse> items = new ArrayList<>();
            for (IndexRequest r : request.requests()) {
                try {
                    IndexResponse response = indexDocument(r);
                    items.add(new BulkItemResponse(response.getIndex(), response.getId(), null));
                } catch (Exception e) {
                    items.add(new BulkItemResponse(r.index(), r.id(), String.valueOf(e.getMessage())));
                }
            }
            return new BulkResponse(items.toArray(new BulkItemResponse[0]));
        });
    }

    @Override
    public ActionFuture<SearchResponse> search(SearchRequest request) {
        return run(() -> {
            long start = System.currentTimeMillis();
            SearchSourceBuilder source = request.source() == null ? new SearchSourceBuilder() : request.source();
            try {
                return new SearchResponse(indices.search(request.indices(), source.query(), source.size()),
                    System.currentTimeMillis() - start);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public ActionFuture<IndicesExistsResponse> exists(IndicesExistsRequest request) {
        return run(() -> {
            for (String index : request.indices()) {
                if (indices.exists(index) == false) return new IndicesExistsResponse(false);
            }
            return new IndicesExistsResponse(true);
        });
    }

    @Override
    public ActionFuture<AcknowledgedResponse> create(CreateIndexRequest request) {
        return run(() -> {
            indices.create(request.index(), request.settings(), request.mapping() == null ? null : parse(request.mapping()));
            return new AcknowledgedResponse(true);
        });
    }

    @Override
    public ActionFuture<AcknowledgedResponse> putMapping(PutMappingRequest request) {
        return run(() -> {
            for (String index : request.indices()) indices.putMapping(index, parse(request.source()));
            return new AcknowledgedResponse(true);
        });
    }

    @Override
    public ActionFuture<AcknowledgedResponse> refresh(RefreshRequest request) {
        // Writes are visible at once.
        return run(() -> new AcknowledgedResponse(true));
    }

    /**
     * Simulates a pipeline: {"pipeline": {...}} (or the stored pipeline named by the request) over
     * {"docs": [{"_index", "_id", "_source"}]}. A pipeline that cannot be built fails the call; a document that fails
     * gives {"error": {"type", "reason"}} in its place.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void simulatePipeline(SimulatePipelineRequest request, ActionListener<SimulatePipelineResponse> listener) {
        try {
            Map<String, Object> body = parse(BytesReference.toBytes(request.getSource()));
            IngestService.Pipeline pipeline;
            if (body.get("pipeline") instanceof Map<?, ?> def) {
                pipeline = ingest.get().build("_simulate_pipeline", (Map<String, Object>) def);
            } else if (request.getId() != null) {
                pipeline = ingest.get().getPipeline(request.getId());
            } else {
                throw new IllegalArgumentException("[pipeline] required property is missing");
            }
            if (body.get("docs") instanceof List<?> == false) throw new IllegalArgumentException("[docs] required property is missing");
            List<Map<String, Object>> results = new ArrayList<>();
            for (Object d : (List<Object>) body.get("docs")) {
                Map<String, Object> doc = (Map<String, Object>) d;
                Object src = doc.get("_source");
                IngestDocument ingestDocument = new IngestDocument(String.valueOf(doc.getOrDefault("_index", "_index")),
                    String.valueOf(doc.getOrDefault("_id", "_id")), src instanceof Map<?, ?> ? (Map<String, Object>) src : Map.of());
                Map<String, Object> result = new LinkedHashMap<>();
                try {
                    IngestDocument out = pipeline.execute(ingestDocument);
                    if (out == null) {
                        result.put("doc", null);
                    } else {
                        Map<String, Object> rendered = new LinkedHashMap<>();
                        rendered.put("_index", out.getSourceAndMetadata().get("_index"));
                        rendered.put("_id", out.getSourceAndMetadata().get("_id"));
                        rendered.put("_source", out.getSource());
                        rendered.put("_ingest", Map.of("timestamp", String.valueOf(out.getIngestMetadata().get("timestamp"))));
                        result.put("doc", rendered);
                    }
                } catch (Exception e) {
                    Map<String, Object> error = new LinkedHashMap<>();
                    error.put("type", e.getClass().getSimpleName());
                    error.put("reason", String.valueOf(e.getMessage()));
                    result.put("error", error);
                }
                results.add(result);
            }
            listener.onResponse(new SimulatePipelineResponse(results));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    static Map<String, Object> parse(String json) {
        return parse(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static Map<String, Object> parse(byte[] json) {
        try (XContentParser p = XContentType.JSON.xContent()
            .createParser(NamedXContentRegistry.EMPTY, LoggingDeprecationHandler.INSTANCE, json)) {
            return p.map();
        } catch (IOException e) {
            throw new IllegalArgumentException("failed to parse JSON: " + e.getMessage(), e);
        }
    }
}
