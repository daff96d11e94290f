/* Stand-in for the host node API (no registry serves it): stored ingest pipelines, built from the processor
 * factories the plugins contribute, and run over documents. */
package io.skylite.core.ingest;

import io.skylite.common.processor.AbstractProcessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IngestService {
    private final Map<String, AbstractProcessor.Factory<?>> factories;
    private final Map<String, Pipeline> pipelines = new ConcurrentHashMap<>();

    public IngestService(Map<String, AbstractProcessor.Factory<?>> factories) {
        this.factories = factories;
    }

    /** Builds the pipeline from its definition ({"description": ..., "processors": [{type: {config}}]}) and stores it. */
    public void putPipeline(String id, Map<String, Object> definition) throws Exception {
        pipelines.put(id, build(id, definition));
    }

    public Map<String, Object> getPipelineDefinition(String id) {
        Pipeline p = pipelines.get(id);
        return p == null ? null : p.definition;
    }

    public Pipeline getPipeline(String id) {
        Pipeline p = pipelines.get(id);
        if (p == null) throw new IllegalArgumentException("pipeline with id [" + id + "] does not exist");
        return p;
    }

    /** Runs the stored pipeline; null when a processor dropped the document. */
    public IngestDocument executePipeline(String id, IngestDocument document) throws Exception {
        return getPipeline(id).execute(document);
    }

    @SuppressWarnings("unchecked")
    public Pipeline build(String id, Map<String, Object> definition) throws Exception {
        Object list = definition.get("processors");
        if (list instanceof List<?> == false) {
            throw new IllegalArgumentException("[processors] required property is missing");
        }
        List<Step> steps = new ArrayList<>();
        for (Object entry : (List<Object>) list) {
            if (entry instanceof Map<?, ?> == false || ((Map<?, ?>) entry).size() != 1) {
                throw new IllegalArgumentException("a processor is an object with exactly one key, its type");
            }
            Map.Entry<String, Object> only = ((Map<String, Object>) entry).entrySet().iterator().next();
            String type = only.getKey();
            AbstractProcessor.Factory<?> factory = factories.get(type);
            if (factory == null) throw new IllegalArgumentException("No processor type exists with name [" + type + "]");
            Map<String, Object> config = new LinkedHashMap<>((Map<String, Object>) only.getValue());
            String tag = (String) config.remove("tag");
            String description = (String) config.remove("description");
            boolean ignoreFailure = Boolean.parseBoolean(String.valueOf(config.remove("ignore_failure")));
            Object processor = factory.create(factories, tag, description, config);
            if (config.isEmpty() == false) {
                throw new IllegalArgumentException("processor [" + type + "] doesn't support one or more provided configuration parameters "
                    + config.keySet());
            }
            steps.add(new Step(type, (IngestProcessor) processor, ignoreFailure));
        }
        return new Pipeline(id, definition, steps);
    }

    private record Step(String type, IngestProcessor processor, boolean ignoreFailure) {
    }

    public static final class Pipeline {
        private final String id;
        private final Map<String, Object> definition;
        private final List<Step> steps;

        Pipeline(String id, Map<String, Object> definition, List<Step> steps) {
            this.id = id;
            this.definition = definition;
            this.steps = steps;
        }

        public String getId() {
            return id;
        }

        public IngestDocument execute(IngestDocument document) throws Exception {
            for (Step step : steps) {
                try {
                    document = step.processor().execute(document);
                } catch (Exception e) {
                    if (step.ignoreFailure() == false) throw e;
                }
                if (document == null) return null;
            }
            return document;
        }
    }
}
