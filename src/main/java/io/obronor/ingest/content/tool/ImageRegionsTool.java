/*
 * Describes the regions in a raster by running a one-document simulate-pipeline request through
 * the client and turning the simulated document into text. run selects deterministic mode when
 * values is non-blank, and simulate builds either a vectorize processor or an image_segment
 * processor that reads the document's uri field and writes to regions. The response is rendered to
 * plain maps, and describe reports either the first document's recorded error or its regions. A
 * failed simulate call and a recorded document error both reach the listener through onResponse as
 * text. Errors while building the request or describing the result go to onFailure. Factory is a
 * lazily created singleton whose init must supply the client before create.
 */
package io.obronor.ingest.content.tool;

import io.skylite.common.action.ActionListener;
import io.skylite.common.xcontent.XContentFactory;
import io.skylite.common.xcontent.XContentType;
import io.skylite.core.action.ingest.SimulatePipelineRequest;
import io.skylite.core.action.ingest.SimulatePipelineResponse;
import io.skylite.core.client.Client;
import io.skylite.core.common.bytes.BytesArray;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lets an agent ask what is in a raster by handing it a URL.
 *
 * <p>The tool simulates a {@code vectorize} pipeline when class values are given, and an
 * {@code image_segment} pipeline otherwise, against the document you give it, and describes the
 * regions the simulated document holds.
 */
@ToolAnnotation("ImageRegionsTool")
public class ImageRegionsTool implements Tool {

    /**
     * The default tool name, which differs from TYPE.
     */
    public static final String NAME = "FindImageRegions";
    public static final String TYPE = "ImageRegionsTool";
    public static final String VERSION = "v1.0";
    public static final String URI_PARAM = "uri";
    public static final String BAND_PARAM = "band";
    public static final String VALUES_PARAM = "values";
    public static final String WINDOW_PARAM = "window";
    public static final String MAX_REGIONS_PARAM = "max_regions";
    public static final String MODEL_ID_PARAM = "model_id";
    public static final String PROVIDER_PARAM = "provider";
    public static final String PROVIDER_CONFIG_PARAM = "provider_config";

    /**
     * Used when max_regions is missing, blank or not an integer.
     */
    static final int DEFAULT_MAX_REGIONS = 20;

    private static final String DEFAULT_DESCRIPTION =
        "Use this tool to find out what is inside a raster image such as a GeoTIFF or COG, given "
            + "its URL. It returns the regions in the image as labelled polygons with "
            + "their areas — land cover, water, built-up, crop classes and the like — without "
            + "indexing anything. Give it the class values to look for when the raster is "
            + "categorical, such as a land-cover or crop-type product, and it reads them directly; "
            + "otherwise it asks a segmentation model. It always says which of the two produced "
            + "the answer. Use it for questions about the contents of an image. Do not use it to "
            + "search for features already in an index.";

    private String name = NAME;
    private String description = DEFAULT_DESCRIPTION;
    /**
     * Stays null until setAttributes is called; the default schema is offered only through
     * Factory.getDefaultAttributes.
     */
    private Map<String, Object> attributes;
    private final Client client;

    /**
     * Package-private, so outside callers obtain tools through Factory.create.
     */
    ImageRegionsTool(Client client) {
        this.client = client;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    @Override
    public boolean validate(Map<String, String> parameters) {
        // Requires a non-blank uri and accepts everything else. Bad values, window or
        // provider_config show up only when run builds the request.
        return parameters != null && parameters.get(URI_PARAM) != null && parameters.get(URI_PARAM).isBlank() == false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        String uri = parameters.get(URI_PARAM);
        String values = parameters.get(VALUES_PARAM);
        // A non-blank values parameter alone selects the deterministic vectorize reader. Otherwise
        // the segmentation model is used.
        boolean deterministic = values != null && values.isBlank() == false;

        SimulatePipelineRequest request;
        try {
            // Building can throw, for example on a non-integer in values, a malformed window or
            // invalid provider_config JSON. Such errors reach onFailure before any request is
            // sent.
            request = simulate(parameters, deterministic);
        } catch (Exception e) {
            listener.onFailure(e);
            return;
        }
        client.admin()
            .cluster()
            .simulatePipeline(
                request,
                ActionListener.wrap(
                    response -> {
                        try {
                            // An exception while rendering or describing the response is sent to
                            // onFailure, not thrown on the response thread.
                            listener.onResponse((T) describe(rendered(response), uri, deterministic));
                        } catch (Exception e) {
                            listener.onFailure(e);
                        }
                    },
                    failure -> listener.onResponse((T) couldNotRead(uri, deterministic, failure.getMessage()))
                )
            );
    }

    /** A failed read is reported to the agent as text rather than as a failure. */
    private static String couldNotRead(String uri, boolean deterministic, String reason) {
        return "Could not read regions from ["
            + uri
            + "] using "
            + (deterministic ? "the deterministic reader" : "the segmentation model")
            + ": "
            + reason;
    }

    /** Builds the simulate request, so a test can inspect exactly what the tool asks for. */
    SimulatePipelineRequest simulate(Map<String, String> parameters, boolean deterministic) throws Exception {
        // Body shape:
        // {"pipeline":{"processors":[{"<processor>":{...}}]},"docs":[{"_source":{"uri":...}}]}.
        XContentBuilder body = XContentFactory.jsonBuilder();
        body.startObject();
        body.startObject("pipeline");
        body.startArray("processors");
        body.startObject();
        body.startObject(deterministic ? "vectorize" : "image_segment");
        // Must match the uri field written into the document's _source below.
        body.field("source_uri_field", "uri");
        // regionsOf reads the processor output from this same field.
        body.field("target_field", "regions");
        body.field("max_regions", maxRegions(parameters));
        if (deterministic) {
            // band falls back to 0 when it is missing or not an integer.
            body.field("band", integer(parameters.get(BAND_PARAM), 0));
            body.startArray("values");
            // Blank entries are skipped, so "1,,3" yields [1,3]. A non-integer entry throws
            // NumberFormatException, which run turns into onFailure.
            for (String value : parameters.get(VALUES_PARAM).split(",")) {
                if (value.isBlank() == false) {
                    body.value(Integer.parseInt(value.trim()));
                }
            }
            body.endArray();
        } else {
            // image_segment requires a model and a provider, and the provider its settings (a JSON
            // object, such as the http provider's endpoint), all taken from the tool's parameters.
            body.field("model_id", parameters.get(MODEL_ID_PARAM)).field("provider", parameters.get(PROVIDER_PARAM));
            if (parameters.get(PROVIDER_CONFIG_PARAM) != null) {
                // provider_config is parsed as JSON so it is nested as an object rather than sent
                // as a string. Malformed JSON throws here.
                try (XContentParser parser = MediaTypeRegistry.JSON.xContent()
                    .createParser(NamedXContentRegistry.EMPTY, LoggingDeprecationHandler.INSTANCE, parameters.get(PROVIDER_CONFIG_PARAM))) {
                    body.field("provider_config", parser.map());
                }
            }
        }
        // Only vectorize reads a window; image_segment has no such key and would refuse it.
        int[] window = window(parameters.get(WINDOW_PARAM));
        // The window is parsed in both modes, so a malformed window fails even when image_segment
        // ignores it.
        if (window != null && deterministic) {
            body.startObject("window")
                .field("x", window[0])
                .field("y", window[1])
                .field("width", window[2])
                .field("height", window[3])
                .endObject();
        }
        // Closes, in order, the processor body, the processor wrapper, the processors array and
        // the pipeline object.
        body.endObject();
        body.endObject();
        body.endArray();
        body.endObject();
        body.startArray("docs");
        // The single document carries only the uri, which the processor reads through
        // source_uri_field.
        body.startObject().startObject("_source").field("uri", parameters.get(URI_PARAM)).endObject().endObject();
        body.endArray();
        body.endObject();
        // The request body is the builder's JSON text encoded as UTF-8 and tagged as JSON.
        return new SimulatePipelineRequest(new BytesArray(body.toString().getBytes(StandardCharsets.UTF_8)), XContentType.JSON);
    }

    /** Renders the response the way REST callers see it. */
    static Map<String, Object> rendered(SimulatePipelineResponse response) throws Exception {
        // The response is serialised to JSON and parsed back, so describe works only with plain
        // maps and lists.
        XContentBuilder builder = XContentFactory.jsonBuilder();
        response.toXContent(builder, ToXContent.EMPTY_PARAMS);
        try (
            XContentParser parser = MediaTypeRegistry.JSON.xContent()
                .createParser(NamedXContentRegistry.EMPTY, LoggingDeprecationHandler.INSTANCE, builder.toString())
        ) {
            return parser.map();
        }
    }

    /** Turns the simulated document into a description an agent can quote. */
    String describe(Map<String, Object> response, String uri, boolean deterministic) {
        // A recorded document error takes priority over any regions.
        String failure = failureOf(response);
        if (failure != null) {
            return couldNotRead(uri, deterministic, failure);
        }
        StringBuilder answer = new StringBuilder();
        List<Map<String, Object>> regions = regionsOf(response);
        if (regions.isEmpty()) {
            return answer.append("No regions were found in [").append(uri).append("].\n").toString();
        }

        // Singular or plural wording: one region gives "1 region was found in [...]", three give
        // "3 regions were found in [...]".
        answer.append(regions.size()).append(regions.size() == 1 ? " region was found in [" : " regions were found in [")
            .append(uri)
            .append("], read by ")
            .append(deterministic ? "the pixel values themselves" : "a segmentation model")
            .append(".\n");
        answer.append(
            deterministic
                ? "Every score is 1.0 because the classes were read rather than predicted: these are measurements.\n"
                : "Scores are the model's confidence, not measurements.\n"
        );
        answer.append('\n');
        for (Map<String, Object> region : regions) {
            // A region without a label is listed as "unlabelled".
            answer.append("- ").append(region.getOrDefault("label", "unlabelled"));
            Object fraction = region.get("area_fraction");
            // A fraction of 0.234 prints " covering 23.4% of the window". Locale.ROOT keeps the
            // decimal point independent of the JVM's locale.
            if (fraction instanceof Number number) {
                answer.append(String.format(Locale.ROOT, " covering %.1f%% of the window", number.doubleValue() * 100));
            }
            Object pixels = region.get("pixel_count");
            // pixel_count and score are printed as they appear in the response, with no
            // formatting.
            if (pixels != null) {
                answer.append(" (").append(pixels).append(" pixels)");
            }
            Object score = region.get("score");
            if (score != null) {
                answer.append(", score ").append(score);
            }
            answer.append('\n');
        }
        return answer.toString();
    }

    /** The reason a read failed, when the simulate call still succeeded but recorded the error. */
    private static String failureOf(Map<String, Object> response) {
        Object docs = response.get("docs");
        // Only the first document is examined, matching the single document that simulate sends.
        if (docs instanceof List<?> list && list.isEmpty() == false && list.get(0) instanceof Map<?, ?> first) {
            Object error = first.get("error");
            if (error instanceof Map<?, ?> cause) {
                Object reason = cause.get("reason");
                // Prefers the error's reason, then its type. If both are absent, String.valueOf
                // yields "null".
                return String.valueOf(reason != null ? reason : cause.get("type"));
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> regionsOf(Map<String, Object> response) {
        Object docs = response.get("docs");
        if (docs instanceof List<?> list && list.isEmpty() == false && list.get(0) instanceof Map<?, ?> first) {
            Object doc = first.get("doc");
            if (doc instanceof Map<?, ?> document && document.get("_source") instanceof Map<?, ?> source) {
                Object regions = source.get("regions");
                if (regions instanceof List<?> found) {
                    // The elements are not type-checked. A non-map element makes describe throw
                    // ClassCastException, which run forwards to onFailure.
                    return (List<Map<String, Object>>) found;
                }
            }
        }
        // An empty list makes describe answer that no regions were found.
        return List.of();
    }

    /** {@code x,y,width,height} or null. */
    static int[] window(String raw) {
        // "10, 20, 256,256" parses to [10,20,256,256]. Three parts throw IllegalArgumentException,
        // and a non-integer part throws NumberFormatException.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String[] parts = raw.split(",");
        if (parts.length != 4) {
            throw new IllegalArgumentException("[window] must be x,y,width,height but was [" + raw + "]");
        }
        int[] window = new int[4];
        for (int i = 0; i < 4; i++) {
            window[i] = Integer.parseInt(parts[i].trim());
        }
        return window;
    }

    private static int maxRegions(Map<String, String> parameters) {
        return integer(parameters.get(MAX_REGIONS_PARAM), DEFAULT_MAX_REGIONS);
    }

    /**
     * Never throws: " 7 " returns 7, while "abc", blank or null return the fallback.
     */
    private static int integer(String raw, int fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static class Factory implements Tool.Factory<ImageRegionsTool> {

        private Client client;
        private static Factory INSTANCE;

        /**
         * Creates the shared Factory on first use, under the ImageRegionsTool class lock.
         */
        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (ImageRegionsTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /**
         * Must run before create, or new tools hold a null client and run fails when it calls
         * client.admin().
         */
        public void init(Client client) {
            this.client = client;
        }

        @Override
        public ImageRegionsTool create(Map<String, Object> params) {
            // params is ignored; every tool shares the client passed to the most recent init.
            return new ImageRegionsTool(client);
        }

        @Override
        public String getDefaultType() {
            return TYPE;
        }

        @Override
        public String getDefaultVersion() {
            return VERSION;
        }

        @Override
        public String getDefaultDescription() {
            return DEFAULT_DESCRIPTION;
        }

        @Override
        public Map<String, Object> getDefaultAttributes() {
            // Every property is typed as a string because run parses numbers and the window from
            // text. model_id, provider and provider_config are read by simulate but are not listed
            // in the schema.
            Map<String, Object> schema = new LinkedHashMap<>();
            schema.put(
                "input_schema",
                Map.of(
                    "type", "object",
                    "properties", Map.of(
                        URI_PARAM, Map.of("type", "string", "description", "the raster's URL, such as a GeoTIFF or COG"),
                        VALUES_PARAM, Map.of("type", "string", "description", "class values to read directly, comma separated; a model is used without them"),
                        BAND_PARAM, Map.of("type", "string", "description", "which band holds the classes, default 0"),
                        WINDOW_PARAM, Map.of("type", "string", "description", "the part of the raster to read, as x,y,width,height"),
                        MAX_REGIONS_PARAM, Map.of("type", "string", "description", "the most regions to describe")
                    ),
                    "required", List.of(URI_PARAM)
                )
            );
            schema.put("strict", false);
            return schema;
        }
    }
}
