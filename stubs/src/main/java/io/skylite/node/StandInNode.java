/* Stand-in node (the host program, which no registry serves): loads IngestContentModulePlugin the way the host
 * does and serves it on 127.0.0.1. It calls the plugin's contribution methods in the host's order, builds the
 * transport actions through their @Inject constructors, finds agent tools with ServiceLoader, and answers the
 * plugin's REST routes plus the few host routes that reach its processors, pipelines, tools and providers.
 * Start: java -cp ... io.skylite.node.StandInNode -Ehttp.port=9200 -Ekey=value ... */
package io.skylite.node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.obronor.ingest.content.IngestContentModulePlugin;
import io.obronor.plugins.ActionPlugin;
import io.obronor.plugins.SearchPlugin;
import io.obronor.watcher.ResourceWatcherService;
import io.skylite.common.action.ActionListener;
import io.skylite.common.xcontent.XContentType;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.ingest.SimulatePipelineRequest;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.common.io.stream.NamedWriteableRegistry;
import io.skylite.core.embeddings.EmbeddingInput;
import io.skylite.core.embeddings.EmbeddingProvider;
import io.skylite.core.embeddings.EmbeddingRequest;
import io.skylite.core.env.Environment;
import io.skylite.core.env.NodeEnvironment;
import io.skylite.core.ingest.IngestProcessor;
import io.skylite.core.ingest.IngestService;
import io.skylite.core.plugins.SearchPipelinePlugin;
import io.skylite.core.repositories.RepositoriesService;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.script.ScriptService;
import io.skylite.core.search.SearchExtBuilder;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.search.pipeline.SearchProcessor;
import io.skylite.core.search.pipeline.SearchRequestProcessor;
import io.skylite.core.search.pipeline.SearchResponseProcessor;
import io.skylite.core.settings.ClusterSettings;
import io.skylite.core.settings.IndexScopedSettings;
import io.skylite.core.settings.Setting;
import io.skylite.core.settings.Settings;
import io.skylite.core.settings.SettingsFilter;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.transport.TransportService;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;
import io.skylite.ml.common.engine.tools.AgentExtension;
import io.skylite.ml.common.engine.tools.Tool;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.RestChannel;
import org.opensearch.rest.RestController;
import org.opensearch.rest.RestResponse;
import org.opensearch.rest.action.ErrorResponses;
import org.opensearch.rest.action.RestToXContentListener;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class StandInNode implements Closeable {
    private final IngestContentModulePlugin plugin = new IngestContentModulePlugin();
    private final ThreadPool threadPool;
    private final ClusterService clusterService;
    private final Indices indices;
    private final IngestService ingestService;
    private final LocalNodeClient client;
    private final NamedXContentRegistry xContentRegistry;
    private final Map<String, SearchProcessor.Factory<SearchRequestProcessor>> requestFactories;
    private final Map<String, SearchProcessor.Factory<SearchResponseProcessor>> responseFactories;
    private final Map<String, SearchPlugin.SearchExtSpec<?>> searchExts = new HashMap<>();
    private final Map<String, EmbeddingProvider> embeddingProviders;
    private final Map<String, SearchPipeline> searchPipelines = new ConcurrentHashMap<>();
    private final List<Tool.Factory<? extends Tool>> toolFactories = new ArrayList<>();
    private final List<RouteEntry> routes = new ArrayList<>();
    private final HttpServer server;

    private record RouteEntry(RestRequest.Method method, String[] template, RestHandler handler) {
    }

    private record SearchPipeline(List<SearchRequestProcessor> request, List<SearchResponseProcessor> response) {
    }

    static {
        // The host logs through log4j; the API's simple logger prints to stderr.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    public StandInNode(Settings settings) throws Exception {
        Environment environment = new Environment(settings);
        // The host's order: settings, executors, processors, components, actions, REST, search pipeline
        // processors, search exts, embedding providers, named writeables and named XContent.
        List<Setting<?>> registered = plugin.getSettings();
        ClusterSettings clusterSettings = new ClusterSettings(settings, new HashSet<>(registered));
        threadPool = new ThreadPool(settings, plugin.getExecutorBuilders(settings));
        clusterService = new ClusterService(settings, clusterSettings);
        indices = new Indices(clusterService);
        ingestService = new IngestService(plugin.getProcessors(new IngestProcessor.Parameters(environment)));
        client = new LocalNodeClient(indices, () -> ingestService);
        IndexNameExpressionResolver resolver = new IndexNameExpressionResolver();
        java.util.Collection<Object> components = plugin.createComponents(client, clusterService, threadPool,
            new ResourceWatcherService(), new ScriptService(), NamedXContentRegistry.EMPTY, environment, new NodeEnvironment(),
            new NamedWriteableRegistry(List.of()), resolver, RepositoriesService::new);

        List<Object> injectables = new ArrayList<>(List.of(new TransportService(), new ActionFilters(), clusterService, threadPool,
            resolver, client, ingestService, settings, environment));
        injectables.addAll(components);
        Map<String, TransportAction<?, ?>> actions = new HashMap<>();
        for (ActionPlugin.ActionHandler handler : plugin.getActions()) {
            actions.put(handler.getAction().name(), (TransportAction<?, ?>) inject(handler.getTransportAction(), injectables));
        }
        client.initialize(actions);

        for (RestHandler handler : plugin.getRestHandlers(settings, new RestController(), clusterSettings, new IndexScopedSettings(),
            new SettingsFilter(), resolver, io.skylite.core.cluster.node.DiscoveryNodes::new)) {
            addHandler(handler);
        }
        SearchPipelinePlugin.Parameters searchParameters =
            new SearchPipelinePlugin.Parameters(environment, NamedXContentRegistry.EMPTY, threadPool.getThreadContext());
        requestFactories = plugin.getRequestProcessors(searchParameters);
        responseFactories = plugin.getResponseProcessors(searchParameters);
        for (SearchPlugin.SearchExtSpec<?> spec : plugin.getSearchExts()) searchExts.put(spec.getName(), spec);
        embeddingProviders = plugin.getEmbeddingProviders(settings, threadPool);
        // The named writeables are requested only to keep the contribution order. The returned
        // list is dropped, so this node registers none of them, and nothing here can read or write
        // those types.
        plugin.getNamedWriteables();
        xContentRegistry = new NamedXContentRegistry(plugin.getNamedXContent());
        for (AgentExtension extension : ServiceLoader.load(AgentExtension.class)) {
            toolFactories.addAll(extension.getToolFactories());
        }
        addHostRoutes();

        int port = Integer.parseInt(settings.get("http.port", "9200"));
        // The server listens only on the loopback address, with a backlog of 64. With http.port=0
        // the system picks a free port, which port() then reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setExecutor(Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "node[http]");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        Settings.Builder builder = Settings.builder();
        for (String arg : args) {
            if (arg.startsWith("-E") == false || arg.indexOf('=') < 0) throw new IllegalArgumentException("expected -Ekey=value, got " + arg);
            builder.put(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        StandInNode node = new StandInNode(builder.build());
        System.out.println("node started on 127.0.0.1:" + node.port());
    }

    @Override
    public void close() throws IOException {
        server.stop(0);
        threadPool.shutdown();
        plugin.close();
    }

    /** Builds a class through its @Inject constructor, each parameter being the first injectable of its type. */
    private static Object inject(Class<?> type, List<Object> injectables) throws Exception {
        for (Constructor<?> ctor : type.getConstructors()) {
            if (ctor.isAnnotationPresent(Inject.class) == false) continue;
            Class<?>[] parameterTypes = ctor.getParameterTypes();
            Object[] args = new Object[parameterTypes.length];
            for (int i = 0; i < args.length; i++) {
                for (Object candidate : injectables) {
                    if (parameterTypes[i].isInstance(candidate)) {
                        args[i] = candidate;
                        break;
                    }
                }
                if (args[i] == null) throw new IllegalStateException("nothing to inject as " + parameterTypes[i] + " into " + type);
            }
            return ctor.newInstance(args);
        }
        throw new IllegalStateException(type + " has no @Inject constructor");
    }

    private void addHandler(RestHandler handler) {
        for (RestHandler.Route route : handler.routes()) {
            routes.add(new RouteEntry(route.getMethod(), route.getPath().split("/"), handler));
        }
    }

    private void route(RestRequest.Method method, String path, RestHandler handler) {
        routes.add(new RouteEntry(method, path.split("/"), handler));
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        RestResponse response;
        try {
            response = dispatch(exchange);
        } catch (Exception e) {
            response = ErrorResponses.of(e);
        } finally {
            // The thread context is cleared after each request, whether it succeeded or failed.
            // Headers or transients that one request left on a pooled HTTP thread therefore do not
            // leak into the next request.
            threadPool.getThreadContext().clear();
        }
        byte[] body = response.content();
        exchange.getResponseHeaders().set("Content-Type", response.contentType());
        exchange.sendResponseHeaders(response.status().getStatus(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private RestResponse dispatch(HttpExchange exchange) throws Exception {
        RestRequest.Method method;
        try {
            method = RestRequest.Method.valueOf(exchange.getRequestMethod().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return new BytesRestResponse(RestStatus.METHOD_NOT_ALLOWED, "text/plain", "method not allowed");
        }
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String[] segments = path.split("/");
        RouteEntry best = null;
        Map<String, String> bestParams = null;
        int bestWildcards = Integer.MAX_VALUE;
        for (RouteEntry route : routes) {
            if (route.method() != method || route.template().length != segments.length) continue;
            Map<String, String> captured = new HashMap<>();
            int wildcards = 0;
            boolean match = true;
            for (int i = 0; i < segments.length && match; i++) {
                String t = route.template()[i];
                if (t.startsWith("{") && t.endsWith("}")) {
                    wildcards++;
                    captured.put(t.substring(1, t.length() - 1), decode(segments[i]));
                } else {
                    match = t.equals(segments[i]);
                }
            }
            // When more than one route of the same method and segment count matches, the one with
            // the fewest {placeholders} wins. A tie keeps the route registered first. For example,
            // POST /_ingest/pipeline/_simulate has one placeholder-free match and so beats
            // /{index}/_doc-style templates. Here only template length is compared, so a shape
            // like /{index}/_search never competes with it.
            if (match && wildcards < bestWildcards) {
                best = route;
                bestParams = captured;
                bestWildcards = wildcards;
            }
        }
        if (best == null) {
            return new BytesRestResponse(RestStatus.NOT_FOUND, "application/json",
                "{\"error\":\"no handler found for uri [" + path + "] and method [" + method + "]\"}");
        }
        params.putAll(bestParams);
        byte[] body = exchange.getRequestBody().readAllBytes();
        RestRequest request = new RestRequest(xContentRegistry, method, path, params, exchange.getRequestHeaders(), body);
        CompletableFuture<RestResponse> result = new CompletableFuture<>();
        RestChannel channel = new RestChannel() {
            @Override
            public XContentBuilder newBuilder() throws IOException {
                return XContentType.JSON.contentBuilder();
            }

            @Override
            public void sendResponse(RestResponse response) {
                result.complete(response);
            }
        };
        best.handler().handleRequest(request, channel, client);
        // The handler may answer on another thread. This call blocks the HTTP worker until
        // sendResponse completes the future, for at most ten minutes. If the handler never
        // answers, the TimeoutException reaches serve and is turned into an error response.
        return result.get(10, TimeUnit.MINUTES);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---- host routes ----

    private static void json(RestChannel channel, RestStatus status, Object body) throws IOException {
        channel.sendResponse(new BytesRestResponse(status, XContentType.JSON.contentBuilder().value(body)));
    }

    private static Map<String, Object> body(RestRequest request) throws IOException {
        try (XContentParser p = request.contentParser()) {
            return p.map();
        }
    }

    private void addHostRoutes() {
        route(RestRequest.Method.GET, "", (request, channel, c) ->
            json(channel, RestStatus.OK, Map.of("name", "stand-in-node", "plugin", plugin.getClass().getName())));
        route(RestRequest.Method.PUT, "/_ingest/pipeline/{id}", (request, channel, c) -> {
            ingestService.putPipeline(request.param("id"), body(request));
            json(channel, RestStatus.OK, Map.of("acknowledged", true));
        });
        route(RestRequest.Method.GET, "/_ingest/pipeline/{id}", (request, channel, c) -> {
            Map<String, Object> def = ingestService.getPipelineDefinition(request.param("id"));
            if (def == null) throw new io.skylite.ResourceNotFoundException("pipeline [" + request.param("id") + "] not found");
            json(channel, RestStatus.OK, Map.of(request.param("id"), def));
        });
        RestHandler simulate = (request, channel, c) -> client.simulatePipeline(
            new SimulatePipelineRequest(request.content(), XContentType.JSON).setId(request.param("id")), new RestToXContentListener<>(channel));
        route(RestRequest.Method.POST, "/_ingest/pipeline/_simulate", simulate);
        route(RestRequest.Method.POST, "/_ingest/pipeline/{id}/_simulate", simulate);
        RestHandler index = (request, channel, c) -> {
            IndexRequest r = new IndexRequest(request.param("index")).id(request.param("id")).source(body(request))
                .setPipeline(request.param("pipeline"));
            json(channel, RestStatus.CREATED, client.indexDocument(r));
        };
        route(RestRequest.Method.PUT, "/{index}/_doc/{id}", index);
        route(RestRequest.Method.POST, "/{index}/_doc/{id}", index);
        route(RestRequest.Method.POST, "/{index}/_doc", index);
        route(RestRequest.Method.GET, "/{index}/_doc/{id}", (request, channel, c) -> {
            Map<String, Object> source = indices.get(request.param("index"), request.param("id"));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("_index", request.param("index"));
            out.put("_id", request.param("id"));
            out.put("found", source != null);
            if (source != null) out.put("_source", source);
            json(channel, source == null ? RestStatus.NOT_FOUND : RestStatus.OK, out);
        });
        route(RestRequest.Method.PUT, "/{index}", (request, channel, c) -> {
            Map<String, Object> body = request.hasContent() ? body(request) : Map.of();
            @SuppressWarnings("unchecked")
            Map<String, Object> mappings = (Map<String, Object>) body.get("mappings");
            indices.create(request.param("index"), Settings.EMPTY, mappings);
            json(channel, RestStatus.OK, Map.of("acknowledged", true, "index", request.param("index")));
        });
        route(RestRequest.Method.PUT, "/_search/pipeline/{id}", (request, channel, c) -> {
            searchPipelines.put(request.param("id"), buildSearchPipeline(body(request)));
            json(channel, RestStatus.OK, Map.of("acknowledged", true));
        });
        RestHandler search = (request, channel, c) -> search(request, channel);
        route(RestRequest.Method.POST, "/{index}/_search", search);
        route(RestRequest.Method.GET, "/{index}/_search", search);
        route(RestRequest.Method.POST, "/_plugins/_ml/tools/_execute/{name}", this::runTool);
        route(RestRequest.Method.POST, "/_embeddings/{provider}", this::embed);
    }

    @SuppressWarnings("unchecked")
    private SearchPipeline buildSearchPipeline(Map<String, Object> definition) throws Exception {
        List<SearchRequestProcessor> request = new ArrayList<>();
        for (Object p : (List<Object>) definition.getOrDefault("request_processors", List.of())) {
            request.add(buildSearchProcessor(requestFactories, (Map<String, Object>) p));
        }
        List<SearchResponseProcessor> response = new ArrayList<>();
        for (Object p : (List<Object>) definition.getOrDefault("response_processors", List.of())) {
            response.add(buildSearchProcessor(responseFactories, (Map<String, Object>) p));
        }
        return new SearchPipeline(request, response);
    }

    @SuppressWarnings("unchecked")
    private static <T extends SearchProcessor> T buildSearchProcessor(Map<String, SearchProcessor.Factory<T>> factories,
                                                                      Map<String, Object> entry) throws Exception {
        if (entry.size() != 1) throw new IllegalArgumentException("a processor is an object with exactly one key, its type");
        Map.Entry<String, Object> only = entry.entrySet().iterator().next();
        SearchProcessor.Factory<T> factory = factories.get(only.getKey());
        if (factory == null) throw new IllegalArgumentException("Invalid processor type " + only.getKey());
        Map<String, Object> config = new LinkedHashMap<>((Map<String, Object>) only.getValue());
        String tag = (String) config.remove("tag");
        String description = (String) config.remove("description");
        // A missing ignore_failure becomes the string "null", which parses as false. Only a value
        // whose text is "true" in any letter case turns it on.
        boolean ignoreFailure = Boolean.parseBoolean(String.valueOf(config.remove("ignore_failure")));
        T processor = factory.create(factories, tag, description, ignoreFailure, config, new SearchProcessor.PipelineContext());
        if (config.isEmpty() == false) {
            throw new IllegalArgumentException("processor [" + only.getKey() + "] doesn't support one or more provided configuration parameters "
                + config.keySet());
        }
        return processor;
    }

    /** Parses the search body (query, size, ext), runs the named search pipeline around the search and answers. */
    @SuppressWarnings("unchecked")
    private void search(RestRequest request, RestChannel channel) throws Exception {
        Map<String, Object> body = request.hasContent() ? body(request) : Map.of();
        SearchSourceBuilder source = new SearchSourceBuilder();
        if (body.get("query") instanceof Map<?, ?> q) source.query((Map<String, Object>) q);
        if (body.get("size") instanceof Number n) source.size(n.intValue());
        if (body.get("ext") instanceof Map<?, ?> ext) {
            List<SearchExtBuilder> parsed = new ArrayList<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) ext).entrySet()) {
                SearchPlugin.SearchExtSpec<?> spec = searchExts.get(e.getKey());
                if (spec == null) throw new IllegalArgumentException("unknown search ext [" + e.getKey() + "]");
                byte[] json = XContentType.JSON.contentBuilder().value(e.getValue()).toBytes();
                try (XContentParser p = XContentType.JSON.xContent().createParser(xContentRegistry, LoggingDeprecationHandler.INSTANCE, json)) {
                    p.nextToken();
                    parsed.add(spec.getParser().apply(p));
                }
            }
            source.ext(parsed);
        }
        SearchRequest searchRequest = new SearchRequest(request.param("index").split(",")).source(source);
        String pipelineId = request.param("search_pipeline");
        // Only the search_pipeline query parameter selects a pipeline. No index setting is
        // consulted here, so a search without that parameter runs with no processors.
        SearchPipeline pipeline = pipelineId == null ? new SearchPipeline(List.of(), List.of()) : searchPipelines.get(pipelineId);
        if (pipeline == null) throw new IllegalArgumentException("search pipeline [" + pipelineId + "] does not exist");
        for (SearchRequestProcessor p : pipeline.request()) {
            CompletableFuture<SearchRequest> next = new CompletableFuture<>();
            p.processRequestAsync(searchRequest, ActionListener.wrap(next::complete, next::completeExceptionally));
            try {
                searchRequest = next.get(5, TimeUnit.MINUTES);
            } catch (Exception e) {
                if (p.isIgnoreFailure() == false) throw e;
            }
        }
        SearchResponse response = client.search(searchRequest).actionGet();
        for (SearchResponseProcessor p : pipeline.response()) {
            try {
                response = p.processResponse(searchRequest, response);
            } catch (Exception e) {
                if (p.isIgnoreFailure() == false) throw e;
            }
        }
        new RestToXContentListener<SearchResponse>(channel).onResponse(response);
    }

    /** Runs an agent tool by its name (or type): {"parameters": {...}} gives {"result": ...}. */
    @SuppressWarnings("unchecked")
    private void runTool(RestRequest request, RestChannel channel, NodeClient c) throws Exception {
        String name = request.param("name");
        Map<String, Object> body = request.hasContent() ? body(request) : Map.of();
        Map<String, String> parameters = new HashMap<>();
        ((Map<String, Object>) body.getOrDefault("parameters", Map.of())).forEach((k, v) -> parameters.put(k, v == null ? null : String.valueOf(v)));
        for (Tool.Factory<? extends Tool> factory : toolFactories) {
            // Each factory builds a tool from an empty configuration just so its name can be
            // compared. A tool that needs configuration to be created fails here before the name
            // is checked.
            Tool tool = factory.create(new HashMap<>());
            if (name.equals(tool.getName()) == false && name.equals(factory.getDefaultType()) == false) continue;
            if (tool.validate(parameters) == false) throw new IllegalArgumentException("invalid parameters for tool [" + name + "]");
            tool.run(parameters, new ActionListener<Object>() {
                @Override
                public void onResponse(Object result) {
                    try {
                        json(channel, RestStatus.OK, Map.of("result", result));
                    } catch (IOException e) {
                        onFailure(e);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    channel.sendResponse(ErrorResponses.of(e));
                }
            });
            return;
        }
        throw new io.skylite.ResourceNotFoundException("no tool [" + name + "]");
    }

    /**
     * Calls a contributed embedding provider: {"model_id", "dimensions", "content_type", "provider_config",
     * "inputs": [{"text"} | {"image": base64, "image_mime_type"}]} gives {"embeddings": [[...], ...]}.
     */
    @SuppressWarnings("unchecked")
    private void embed(RestRequest request, RestChannel channel, NodeClient c) throws Exception {
        EmbeddingProvider provider = embeddingProviders.get(request.param("provider"));
        if (provider == null) throw new io.skylite.ResourceNotFoundException("no embedding provider [" + request.param("provider") + "]");
        Map<String, Object> body = body(request);
        Map<String, String> config = new HashMap<>();
        ((Map<String, Object>) body.getOrDefault("provider_config", Map.of())).forEach((k, v) -> config.put(k, String.valueOf(v)));
        EmbeddingRequest embeddingRequest = new EmbeddingRequest((String) body.get("model_id"),
            ((Number) body.getOrDefault("dimensions", 0)).intValue(), (String) body.getOrDefault("content_type", "text"), config);
        List<EmbeddingInput> inputs = new ArrayList<>();
        for (Object o : (List<Object>) body.getOrDefault("inputs", List.of())) {
            Map<String, Object> in = (Map<String, Object>) o;
            String text = (String) in.get("text");
            String image = (String) in.get("image");
            String mime = (String) in.getOrDefault("image_mime_type", "image/png");
            inputs.add(image == null ? EmbeddingInput.text(text)
                : text == null ? EmbeddingInput.image(Base64.getDecoder().decode(image), mime)
                : EmbeddingInput.textAndImage(text, Base64.getDecoder().decode(image), mime));
        }
        provider.validate(embeddingRequest);
        List<float[]> vectors = provider.embedInputs(inputs, embeddingRequest).vectors();
        List<List<Float>> out = new ArrayList<>();
        for (float[] v : vectors) {
            List<Float> l = new ArrayList<>(v.length);
            for (float f : v) l.add(f);
            out.add(l);
        }
        json(channel, RestStatus.OK, Map.of("provider", provider.name(), "embeddings", out));
    }
}
