/* Stand-in node (the host program, which no registry serves): indices kept in memory as maps of id to source;
 * index metadata and mappings live in the cluster state. */
package io.skylite.node;

import io.skylite.common.xcontent.XContentType;
import io.skylite.core.cluster.ClusterStateUpdateTask;
import io.skylite.core.cluster.metadata.IndexMetadata;
import io.skylite.core.cluster.metadata.MappingMetadata;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.bytes.BytesArray;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchHits;
import io.skylite.core.settings.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

final class Indices {
    private final ClusterService clusterService;
    private final Map<String, Map<String, Map<String, Object>>> docs = new ConcurrentHashMap<>();

    Indices(ClusterService clusterService) {
        this.clusterService = clusterService;
    }

    boolean exists(String index) {
        return clusterService.state().metadata().hasIndex(index);
    }

    void create(String index, Settings settings, Map<String, Object> mapping) {
        update("create-index [" + index + "]", state -> {
            if (state.metadata().hasIndex(index)) {
                throw new IllegalArgumentException("index [" + index + "] already exists");
            }
            return withIndex(state, new IndexMetadata(index, settings, mapping == null ? null : new MappingMetadata(mapping)));
        });
        docs.putIfAbsent(index, new ConcurrentHashMap<>());
    }

    /** Adds the properties of the mapping to each index's mapping. */
    @SuppressWarnings("unchecked")
    void putMapping(String index, Map<String, Object> mapping) {
        update("put-mapping [" + index + "]", state -> {
            IndexMetadata meta = state.metadata().index(index);
            if (meta == null) throw new io.skylite.ResourceNotFoundException("no such index [" + index + "]");
            Map<String, Object> merged = meta.mapping() == null ? new LinkedHashMap<>() : deepCopy(meta.mapping().sourceAsMap());
            Map<String, Object> properties = (Map<String, Object>) merged.computeIfAbsent("properties", k -> new LinkedHashMap<>());
            Object added = mapping.get("properties");
            if (added instanceof Map<?, ?> m) properties.putAll((Map<String, Object>) m);
            return withIndex(state, new IndexMetadata(index, meta.getSettings(), new MappingMetadata(merged)));
        });
    }

    /** Stores the document, creating the index when it is missing; returns "created" or "updated". */
    String put(String index, String id, Map<String, Object> source) {
        if (exists(index) == false) {
            try {
                create(index, Settings.EMPTY, null);
            } catch (IllegalArgumentException raced) {
                // created meanwhile
            }
        }
        Map<String, Map<String, Object>> store = docs.computeIfAbsent(index, k -> new ConcurrentHashMap<>());
        return store.put(id, deepCopy(source)) == null ? "created" : "updated";
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    Map<String, Object> get(String index, String id) {
        Map<String, Map<String, Object>> store = docs.get(index);
        return store == null ? null : store.get(id);
    }

    /**
     * Every document of the indices is a hit. A knn query ({"knn": {field: {"vector": [...], "k": n}}}) ranks them by
     * the best cosine similarity between the vector and the vectors found at the field's path and keeps the top k; any
     * other query scores every document 1.0.
     */
    @SuppressWarnings("unchecked")
    SearchHits search(String[] indices, Map<String, Object> query, int size) throws IOException {
        List<SearchHit> hits = new ArrayList<>();
        String field = null;
        float[] vector = null;
        int k = Integer.MAX_VALUE;
        if (query != null && query.get("knn") instanceof Map<?, ?> knn && knn.size() == 1) {
            Map.Entry<String, Object> e = ((Map<String, Object>) knn).entrySet().iterator().next();
            field = e.getKey();
            Map<String, Object> spec = (Map<String, Object>) e.getValue();
            vector = toVector(spec.get("vector"));
            if (spec.get("k") instanceof Number n) k = n.intValue();
            if (vector == null) throw new IllegalArgumentException("[knn] requires a [vector]");
        }
        for (String index : indices) {
            Map<String, Map<String, Object>> store = docs.get(index);
            if (store == null) throw new io.skylite.ResourceNotFoundException("no such index [" + index + "]");
            for (Map.Entry<String, Map<String, Object>> doc : store.entrySet()) {
                float score = 1.0f;
                if (vector != null) {
                    List<float[]> candidates = new ArrayList<>();
                    collectVectors(doc.getValue(), field.split("\\."), 0, candidates);
                    if (candidates.isEmpty()) continue;
                    score = Float.NEGATIVE_INFINITY;
                    for (float[] c : candidates) score = Math.max(score, cosine(vector, c));
                }
                byte[] json = XContentType.JSON.contentBuilder().map(doc.getValue()).toBytes();
                hits.add(new SearchHit(index, doc.getKey(), score, new BytesArray(json)));
            }
        }
        hits.sort(Comparator.comparing(SearchHit::getScore).reversed());
        int total = hits.size();
        List<SearchHit> top = hits.subList(0, Math.min(hits.size(), Math.min(size, k)));
        return new SearchHits(top.toArray(new SearchHit[0]), total);
    }

    private static void collectVectors(Object node, String[] path, int at, List<float[]> out) {
        if (node instanceof List<?> list) {
            float[] v = toVector(list);
            if (v != null && at == path.length) {
                out.add(v);
                return;
            }
            for (Object item : list) collectVectors(item, path, at, out);
            return;
        }
        if (at == path.length || node instanceof Map<?, ?> == false) return;
        collectVectors(((Map<?, ?>) node).get(path[at]), path, at + 1, out);
    }

    private static float[] toVector(Object o) {
        if (o instanceof List<?> list && list.isEmpty() == false) {
            float[] v = new float[list.size()];
            for (int i = 0; i < v.length; i++) {
                if (list.get(i) instanceof Number n) v[i] = n.floatValue();
                else return null;
            }
            return v;
        }
        return null;
    }

    private static float cosine(float[] a, float[] b) {
        int n = Math.min(a.length, b.length);
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < n; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0f : (float) (dot / Math.sqrt(na * nb));
    }

    private void update(String source, UnaryOperator<ClusterState> body) {
        RuntimeException[] failure = new RuntimeException[1];
        clusterService.submitStateUpdateTask(source, new ClusterStateUpdateTask() {
            @Override
            public ClusterState execute(ClusterState currentState) {
                return body.apply(currentState);
            }

            @Override
            public void onFailure(String source, Exception e) {
                failure[0] = e instanceof RuntimeException r ? r : new IllegalStateException(e);
            }
        });
        if (failure[0] != null) throw failure[0];
    }

    private static ClusterState withIndex(ClusterState state, IndexMetadata index) {
        return ClusterState.builder(state).metadata(Metadata.builder(state.metadata()).put(index)).build();
    }

    /** A deep, mutable copy of a JSON-like map, so stored documents never share state with callers. */
    static Map<String, Object> deepCopy(Map<String, Object> source) {
        try {
            return LocalNodeClient.parse(XContentType.JSON.contentBuilder().map(source).toBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
