/*
 * Wires this node plugin into the host's extension points: ingest processors, search request and
 * response processors, a search extension, transport actions, REST handlers, compliance-policy
 * metadata serializers, settings, an executor and embedding providers. Shared state is filled in
 * two phases: getProcessors builds the reference registry, and createComponents captures the
 * cluster service, expression resolver and thread pool, then builds the source access controller
 * if the reference registry exists. Factories get suppliers over these volatile fields, so they
 * read the current value at use time and see null until capture. One lazily built embedding
 * provider registry serves every contribution point, and close() releases it, the reference
 * registry and every per-call inference registry.
 */
package io.obronor.ingest.content;

import io.obronor.ingest.content.compliance.ComplianceRedactResponseProcessor;
import io.obronor.ingest.content.enrich.ChunkProcessor;
import io.obronor.ingest.content.enrich.ConceptGazetteers;
import io.obronor.ingest.content.enrich.MultimodalRerankResponseProcessor;
import io.obronor.ingest.content.enrich.QueryEmbeddingExtBuilder;
import io.obronor.ingest.content.enrich.QueryEmbeddingSearchRequestProcessor;
import io.obronor.ingest.content.enrich.QueryEmbeddingThreadPool;
import io.obronor.ingest.content.enrich.RetrievalGroundingResponseProcessor;
import io.obronor.ingest.content.enrich.inference.BedrockInferenceProvider;
import io.obronor.ingest.content.enrich.inference.HttpInferenceProvider;
import io.obronor.ingest.content.enrich.inference.InferenceProvider;
import io.obronor.ingest.content.enrich.inference.InferenceProviderRegistry;
import io.obronor.ingest.content.enrich.provider.AzureProvider;
import io.obronor.ingest.content.enrich.provider.AzureVisionProvider;
import io.obronor.ingest.content.enrich.provider.BedrockProvider;
import io.obronor.ingest.content.enrich.provider.ContributedEmbeddingProvider;
import io.obronor.ingest.content.enrich.provider.EmbeddingProvider;
import io.obronor.ingest.content.enrich.provider.EmbeddingProviderRegistry;
import io.obronor.ingest.content.enrich.provider.HttpProvider;
import io.obronor.ingest.content.enrich.provider.OpenAiProvider;
import io.obronor.ingest.content.enrich.provider.VertexProvider;
import io.obronor.ingest.content.enrich.raster.ImageIORasterSource;
import io.obronor.ingest.content.enrich.raster.RasterSourceRegistry;
import io.obronor.ingest.content.enrich.raster.SisGeoTiffRasterSource;
import io.obronor.ingest.content.extract.ContentExtractProcessor;
import io.obronor.ingest.content.extract.ContentExtractorRegistry;
import io.obronor.ingest.content.reference.AzureReferenceResolver;
import io.obronor.ingest.content.reference.ContentReferenceRegistry;
import io.obronor.ingest.content.reference.ContentReferenceServiceAdapter;
import io.obronor.ingest.content.reference.GcsReferenceResolver;
import io.obronor.ingest.content.reference.HttpReferenceResolver;
import io.obronor.ingest.content.reference.S3ReferenceResolver;
import io.obronor.ingest.content.source.SourceAccessController;
import io.obronor.ingest.content.source.SourceAccessSettings;
import io.obronor.plugins.ActionPlugin;
import io.obronor.plugins.Plugin;
import io.obronor.plugins.SearchPlugin;
import io.obronor.watcher.ResourceWatcherService;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.content.ContentReferences;
import io.skylite.core.ingest.IngestProcessor;
import io.skylite.core.plugins.EmbeddingProviderPlugin;
import io.skylite.core.plugins.IngestPlugin;
import io.skylite.core.plugins.SearchPipelinePlugin;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.search.pipeline.SearchProcessor;
import io.skylite.core.search.pipeline.SearchRequestProcessor;
import io.skylite.core.search.pipeline.SearchResponseProcessor;
import io.skylite.core.settings.ClusterSettings;
import io.skylite.core.settings.IndexScopedSettings;
import io.skylite.core.settings.Settings;
import io.skylite.core.settings.SettingsFilter;
import io.skylite.core.threadpool.ExecutorBuilder;
import io.skylite.core.threadpool.FixedExecutorBuilder;
import io.skylite.core.threadpool.ThreadPool;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.opensearch.rest.RestController;

/**
 * Ingest plugin contributing the content extraction and enrichment ingest processors, the
 * compliance and ontology actions and REST handlers, the query embedding and response search
 * processors, and the built-in embedding providers.
 */
public class IngestContentModulePlugin extends Plugin
    implements
        IngestPlugin,
        ActionPlugin,
        SearchPipelinePlugin,
        SearchPlugin,
        EmbeddingProviderPlugin,
        Closeable {

    /**
     * Reference resolver stack used by the reference-bearing processors registered by
     * {@code getProcessors()}. Built in {@link #getProcessors} and closed via {@link #close()}.
     */
    private volatile ContentReferenceRegistry referenceRegistry;

    /**
     * ClusterService handle, captured from {@link #createComponents} so that
     * processors registered in {@link #getProcessors} can read the
     * current cluster state per-ingest. The suppliers yield null while it is unset.
     */
    private volatile ClusterService clusterService;

    /**
     * Expression resolver, captured from {@link #createComponents} and handed to embed
     * through a supplier.
     */
    private volatile IndexNameExpressionResolver indexNameExpressionResolver;

    /**
     * Source access controller built from the node settings and the thread context.
     * Built in {@code createComponents} once the reference registry exists.
     */
    private volatile SourceAccessController sourceAccessController;

    /**
     * Close hooks for the {@link InferenceProviderRegistry} instances created inside
     * {@code getProcessors} and {@code getResponseProcessors}. {@link #close()} drains
     * this list.
     */
    private final List<Runnable> registryCloseHooks = new CopyOnWriteArrayList<>();

    /**
     * Built-in embedding provider ids.
     */
    static final String OPENAI_PROVIDER = "openai";
    /**
     * The bedrock and http ids are also the keys of the inference provider maps built in
     * getProcessors and getResponseProcessors, so both kinds of registry answer to the same names.
     */
    static final String BEDROCK_PROVIDER = "bedrock";
    static final String HTTP_PROVIDER = "http";
    static final String VERTEX_PROVIDER = "vertex";
    static final String AZURE_PROVIDER = "azure";
    static final String AZURE_VISION_PROVIDER = "azure_vision";

    /**
     * Built lazily once per plugin instance and shared across every contribution point that
     * needs provider lookups. Closed by {@link #close()}.
     */
    private volatile EmbeddingProviderRegistry embeddingProviders;

    /**
     * The node {@link ThreadPool}, captured in {@link #createComponents} and handed to the
     * query embedding request processor through a supplier.
     */
    private volatile ThreadPool threadPool;

    /**
     * Lazy getter — every contribution point that needs a registry shares the same instance.
     */
    EmbeddingProviderRegistry embeddingProviderRegistry() {
        // Double-checked locking: the volatile field is read once into a local, so the common path
        // costs one volatile read. The second null check inside the monitor keeps two racing first
        // callers from each building a registry.
        EmbeddingProviderRegistry registry = embeddingProviders;
        if (registry != null) return registry;
        synchronized (this) {
            if (embeddingProviders == null) {
                // The map is filled completely before it is wrapped and published through the
                // volatile field, so no caller can see a registry with only some providers in it.
                Map<String, EmbeddingProvider> map = new HashMap<>();
                // The http-dispatch providers resolve the access controller per request via the
                // supplier, because it is constructed later in createComponents().
                map.put(OPENAI_PROVIDER, new OpenAiProvider(() -> sourceAccessController));
                // Bedrock is the only embedding provider built without the access-controller
                // supplier the other five receive.
                map.put(BEDROCK_PROVIDER, new BedrockProvider());
                map.put(HTTP_PROVIDER, new HttpProvider(() -> sourceAccessController));
                map.put(VERTEX_PROVIDER, new VertexProvider(() -> sourceAccessController));
                map.put(AZURE_PROVIDER, new AzureProvider(() -> sourceAccessController));
                map.put(AZURE_VISION_PROVIDER, new AzureVisionProvider(() -> sourceAccessController));
                embeddingProviders = new EmbeddingProviderRegistry(map);
            }
            // Returned from inside the monitor, so a caller that lost the race gets the instance
            // the winner published.
            return embeddingProviders;
        }
    }

    @Override
    public Map<String, io.skylite.core.embeddings.EmbeddingProvider> getEmbeddingProviders(
            Settings settings, ThreadPool threadPool) {
        // Each shared provider is wrapped in a ContributedEmbeddingProvider carrying its id,
        // adapting it to the host's embedding provider type. The settings and threadPool arguments
        // are not read. A new map is built on each call, but it wraps whatever getProviders
        // returns from the one shared registry.
        Map<String, EmbeddingProvider> obronor = embeddingProviderRegistry().getProviders();
        Map<String, io.skylite.core.embeddings.EmbeddingProvider> out = new HashMap<>(obronor.size());
        for (Map.Entry<String, EmbeddingProvider> e : obronor.entrySet()) {
            out.put(e.getKey(), new ContributedEmbeddingProvider(e.getKey(), e.getValue()));
        }
        return out;
    }

    @Override
    public List<ExecutorBuilder<?>> getExecutorBuilders(Settings settings) {
        // Declares a fixed executor named query_embedding whose settings live under the
        // thread_pool.query_embedding prefix.
        return List.of(new FixedExecutorBuilder(settings, QueryEmbeddingThreadPool.NAME, QueryEmbeddingThreadPool.DEFAULT_SIZE,
            QueryEmbeddingThreadPool.DEFAULT_QUEUE_SIZE, QueryEmbeddingThreadPool.SETTINGS_PREFIX, false));
    }

    @Override
    public List<ActionHandler> getActions() {
        // Each handler pairs an action singleton with the transport class that serves it. The
        // class is passed, not an instance.
        return Arrays.asList(
            new ActionHandler(io.obronor.ingest.content.action.ContentIngestAction.INSTANCE,
                io.obronor.ingest.content.action.TransportContentIngestAction.class),
            new ActionHandler(io.obronor.ingest.content.compliance.PutCompliancePolicyAction.INSTANCE,
                io.obronor.ingest.content.compliance.TransportPutCompliancePolicyAction.class),
            new ActionHandler(io.obronor.ingest.content.compliance.GetCompliancePolicyAction.INSTANCE,
                io.obronor.ingest.content.compliance.TransportGetCompliancePolicyAction.class),
            new ActionHandler(io.obronor.ingest.content.compliance.DeleteCompliancePolicyAction.INSTANCE,
                io.obronor.ingest.content.compliance.TransportDeleteCompliancePolicyAction.class),
            new ActionHandler(io.obronor.ingest.content.ontology.OntologyImportAction.INSTANCE,
                io.obronor.ingest.content.ontology.TransportOntologyImportAction.class));
    }

    @Override
    public List<io.skylite.core.common.io.stream.NamedWriteableRegistry.Entry> getNamedWriteables() {
        // Both entries use the name compliance_policies. The first reads a whole
        // CompliancePolicyMetadata custom from a stream, and the second reads a diff of one, so
        // either form can be deserialized. The name must stay identical across both entries and
        // the XContent entry below.
        return List.of(
            new io.skylite.core.common.io.stream.NamedWriteableRegistry.Entry(
                io.skylite.core.cluster.metadata.Metadata.Custom.class,
                "compliance_policies",
                io.obronor.ingest.content.compliance.CompliancePolicyMetadata::new),
            new io.skylite.core.common.io.stream.NamedWriteableRegistry.Entry(
                io.skylite.core.common.NamedDiff.class,
                "compliance_policies",
                io.obronor.ingest.content.compliance.CompliancePolicyMetadata::readDiffFrom)
        );
    }

    @Override
    public List<io.skylite.core.xcontent.NamedXContentRegistry.Entry> getNamedXContent() {
        // Parses the compliance_policies section of cluster metadata from XContent into
        // CompliancePolicyMetadata, under the same name as the stream entries above.
        return List.of(
            new io.skylite.core.xcontent.NamedXContentRegistry.Entry(
                io.skylite.core.cluster.metadata.Metadata.Custom.class,
                new io.skylite.core.ParseField("compliance_policies"),
                parser -> io.obronor.ingest.content.compliance.CompliancePolicyMetadata.fromXContent(parser))
        );
    }

    /**
     * Returns the compliance policy service, the ontology sources and the gazetteer set as node
     * components. The ontology sources take a supplier, so they see the reference registry field
     * as it stands at each read.
     */
    @Override
    public java.util.Collection<Object> createComponents(
            io.skylite.core.client.Client client,
            ClusterService clusterService,
            ThreadPool threadPool,
            ResourceWatcherService resourceWatcherService,
            io.skylite.core.script.ScriptService scriptService,
            io.skylite.core.xcontent.NamedXContentRegistry xContentRegistry,
            io.skylite.core.env.Environment environment,
            io.skylite.core.env.NodeEnvironment nodeEnvironment,
            io.skylite.core.common.io.stream.NamedWriteableRegistry namedWriteableRegistry,
            io.skylite.core.cluster.metadata.IndexNameExpressionResolver indexNameExpressionResolver,
            java.util.function.Supplier<io.skylite.core.repositories.RepositoriesService> repositoriesServiceSupplier) {
        // Stash the cluster service, index expression resolver and thread pool for use by
        // processors that read them through suppliers.
        this.clusterService = clusterService;
        this.indexNameExpressionResolver = indexNameExpressionResolver;
        // Factories that already hold suppliers over these three fields start seeing real values
        // from this point. Before it, the null-guarded cluster-state lambdas yield null.
        this.threadPool = threadPool;
        // Hand the client to the image-regions and dissemination tools.
        io.obronor.ingest.content.tool.ImageRegionsTool.Factory.getInstance().init(client);
        // Both tools are singletons reached through Factory.getInstance(), so this init affects
        // every user of them on this node.
        io.obronor.ingest.content.tool.DisseminationTool.Factory.getInstance().init(client);
        // Hand the client to the gazetteer set backing concept_link.
        conceptGazetteers.init(client);
        // Now that the cluster service is available, build the access controller and stash
        // it on the registry + adapter so per-request principal claims can be checked.
        if (referenceRegistry != null) {
            // This block runs only when getProcessors has already built referenceRegistry.
            // Otherwise sourceAccessController stays null, and every supplier over it yields null.
            // The tenancy values come from the node settings held by the environment.
            Settings pluginSettings = environment.settings();
            // Tenancy namespace settings are read from the memory plugin's `plugins.memory.tenancy.*` keys.
            String orgAttribute = pluginSettings.get(
                "plugins.memory.tenancy.org_attribute",
                "attr.jwt.org");
            String orgBackendRolePrefix = pluginSettings.get(
                "plugins.memory.tenancy.org_backend_role_prefix",
                "");
            // Built from the cluster settings, the node settings, the thread context and the two
            // tenancy values read above. The suppliers in the embedding providers, the GeoTIFF
            // raster source, the http inference providers and the cloud reference resolvers all
            // read this field.
            sourceAccessController = new SourceAccessController(clusterService.getClusterSettings(),
                pluginSettings, threadPool.getThreadContext(), orgAttribute, orgBackendRolePrefix);
            // The registry receives the controller directly, in addition to its resolvers'
            // suppliers. The adapter wrapping this registry is then installed through the static
            // ContentReferences.setService.
            referenceRegistry.setSourceAccessController(sourceAccessController);
            ContentReferences.setService(new ContentReferenceServiceAdapter(
                referenceRegistry));
        }
        // The ontology sources read the reference registry lazily through the supplier.
        return List.of(
            new io.obronor.ingest.content.compliance.CompliancePolicyService(clusterService),
            new io.obronor.ingest.content.ontology.OntologySources(() -> referenceRegistry),
            conceptGazetteers);
    }

    @Override
    public List<io.skylite.core.settings.Setting<?>> getSettings() {
        // Registers the settings declared by SourceAccessSettings. The access controller reads
        // from the cluster settings built with them.
        return SourceAccessSettings.all();
    }

    @Override
    public List<RestHandler> getRestHandlers(
            Settings settings,
            RestController restController,
            ClusterSettings clusterSettings,
            IndexScopedSettings indexScopedSettings,
            SettingsFilter settingsFilter,
            IndexNameExpressionResolver indexNameExpressionResolver,
            Supplier<io.skylite.core.cluster.node.DiscoveryNodes> nodesInCluster) {
        // Every REST handler is built without arguments; none of this method's parameters are
        // read.
        return Arrays.asList(
            new io.obronor.ingest.content.action.RestContentIngestAction(),
            new io.obronor.ingest.content.compliance.RestComplianceConvertAction(),
            new io.obronor.ingest.content.compliance.RestComplianceMaskingRoleAction(),
            new io.obronor.ingest.content.compliance.RestComplianceFrameworkAction(),
            new io.obronor.ingest.content.compliance.RestCompliancePresetAction(),
            new io.obronor.ingest.content.compliance.RestComplianceGovernanceAction(),
            new io.obronor.ingest.content.compliance.RestCompliancePolicyAction(),
            new io.obronor.ingest.content.ontology.RestOntologyImportAction());
    }

    /**
     * The ontology concept gazetteer set backing the {@code concept_link} ingest processor.
     */
    private final ConceptGazetteers conceptGazetteers = new ConceptGazetteers();

    @Override
    public Map<String, AbstractProcessor.Factory<?>> getProcessors(IngestProcessor.Parameters parameters) {
        // Registers the content extraction, enrichment, raster and inference ingest processors.
        ContentExtractorRegistry registry = new ContentExtractorRegistry();
        // Build the reference-resolver registry shared by every reference-bearing processor
        // below. Closed via {@link #close()}.
        referenceRegistry = buildReferenceRegistry(parameters.env.settings());
        // Hand the extractor and reference registries to the content tools.
        io.obronor.ingest.content.tool.ExtractContentTool.Factory.getInstance().init(registry);
        // FetchContentTool gets both the extractor and reference registries, ExtractContentTool
        // only the extractor registry. Both are singletons, so each call here re-initializes them
        // with this call's registries.
        io.obronor.ingest.content.tool.FetchContentTool.Factory.getInstance().init(registry, referenceRegistry);

        // The same shared registry used by getEmbeddingProviders and getRequestProcessors, so
        // chunk, embed and topic_drift work on the same provider instances.
        EmbeddingProviderRegistry providers = embeddingProviderRegistry();

        // Keys are the processor type names that pipeline definitions refer to. Each name is put
        // once, so a plain HashMap suffices.
        Map<String, AbstractProcessor.Factory<?>> all = new HashMap<>();
        // content_extract gets this call's extractor registry, the same one handed to the tools
        // above.
        all.put("content_extract", new ContentExtractProcessor.Factory(registry, referenceRegistry));
        all.put("chunk", new ChunkProcessor.Factory(providers));
        // embed reads the current cluster state and the index expression resolver through these suppliers.
        all.put("embed",
            new io.obronor.ingest.content.enrich.EmbeddingProcessor.Factory(
                providers, referenceRegistry,
                () -> clusterService == null ? null : clusterService.state(),
                () -> indexNameExpressionResolver, parameters.env.settings()));
        all.put("topic_drift",
            new io.obronor.ingest.content.enrich.TopicDriftProcessor.Factory(providers));
        // rerank_prepare is built with no shared state.
        all.put("rerank_prepare",
            new io.obronor.ingest.content.enrich.RerankPrepareProcessor.Factory());
        // concept_link: links ontology concepts against the plugin-level gazetteer set.
        all.put("concept_link",
            new io.obronor.ingest.content.enrich.ConceptLinkProcessor.Factory(conceptGazetteers));
        // compliance only needs cluster state, read through the same null-guarded supplier that
        // embed uses.
        all.put("compliance",
            new io.obronor.ingest.content.compliance.ComplianceProcessor.Factory(
                () -> clusterService == null ? null : clusterService.state()));
        // Raster sources shared by image_tiling, vectorize and image_segment.
        RasterSourceRegistry rasterRegistry = new RasterSourceRegistry(
            List.of(new SisGeoTiffRasterSource(() -> sourceAccessController),
                    new ImageIORasterSource()));
        // image_tiling, vectorize and image_segment share one RasterSourceRegistry. Its list holds
        // the GeoTIFF source before the ImageIO source, and only the GeoTIFF source gets the
        // access-controller supplier.
        all.put("image_tiling",
            new io.obronor.ingest.content.enrich.ImageTilingProcessor.Factory(
                rasterRegistry, referenceRegistry));
        all.put("vectorize",
            new io.obronor.ingest.content.enrich.VectorizeProcessor.Factory(
                rasterRegistry, referenceRegistry));

        // Inference providers shared by ocr and image_segment; the registry is closed in close().
        Map<String, InferenceProvider> inferenceMap = new HashMap<>();
        // A fresh inference registry is built on each call. Only the http inference provider
        // receives the access-controller supplier.
        inferenceMap.put(BEDROCK_PROVIDER, new BedrockInferenceProvider());
        inferenceMap.put(HTTP_PROVIDER, new HttpInferenceProvider(() -> sourceAccessController));
        InferenceProviderRegistry inferenceRegistry = new InferenceProviderRegistry(inferenceMap);
        // The close hook is recorded before the registry is handed to any factory, so close()
        // still reaches it if a later step in this method throws.
        registryCloseHooks.add(inferenceRegistry::close);
        all.put("ocr",
            new io.obronor.ingest.content.enrich.OcrProcessor.Factory(inferenceRegistry, referenceRegistry));
        // image_segment is the only processor given all three shared registries: inference,
        // reference and raster.
        all.put("image_segment",
            new io.obronor.ingest.content.enrich.ImageSegmentProcessor.Factory(
                inferenceRegistry, referenceRegistry, rasterRegistry));
        // The returned factories are bound to the registries built in this call. The
        // referenceRegistry field now points at the one built here.
        return all;
    }

    /**
     * Builds the per-plugin {@link ContentReferenceRegistry} with S3, GCS, Azure and HTTP
     * resolvers, seeding the cloud resolvers with the node's default client settings.
     */
    private ContentReferenceRegistry buildReferenceRegistry(Settings settings) {
        // A defaults entry is added only when its node setting is non-empty, so unset settings
        // produce no key at all rather than an empty value. For example, with only
        // s3.client.default.region set, s3Defaults holds the single key region.
        Map<String, String> s3Defaults = new HashMap<>();
        String s3Region = settings.get("s3.client.default.region", "");
        if (!s3Region.isEmpty()) s3Defaults.put("region", s3Region);
        String s3Endpoint = settings.get("s3.client.default.endpoint", "");
        if (!s3Endpoint.isEmpty()) s3Defaults.put("endpoint", s3Endpoint);

        // GCS defaults can carry project_id and endpoint.
        Map<String, String> gcsDefaults = new HashMap<>();
        String gcsProject = settings.get("gcs.client.default.project_id", "");
        if (!gcsProject.isEmpty()) gcsDefaults.put("project_id", gcsProject);
        String gcsEndpoint = settings.get("gcs.client.default.endpoint", "");
        if (!gcsEndpoint.isEmpty()) gcsDefaults.put("endpoint", gcsEndpoint);

        // Azure defaults can carry only an endpoint.
        Map<String, String> azureDefaults = new HashMap<>();
        String azureEndpoint = settings.get("azure.client.default.endpoint", "");
        if (!azureEndpoint.isEmpty()) azureDefaults.put("endpoint", azureEndpoint);

        // Resolvers read the access controller through the supplier; it is set in createComponents().
        S3ReferenceResolver s3 = new S3ReferenceResolver(s3Defaults, () -> sourceAccessController);
        GcsReferenceResolver gcs = new GcsReferenceResolver(gcsDefaults, () -> sourceAccessController);
        AzureReferenceResolver azure = new AzureReferenceResolver(azureDefaults, () -> sourceAccessController);
        // The HTTP resolver takes neither defaults nor the access-controller supplier.
        HttpReferenceResolver http = new HttpReferenceResolver();
        // The resolvers are listed in the order S3, GCS, Azure, HTTP.
        return new ContentReferenceRegistry(Arrays.asList(s3, gcs, azure, http));
    }

    @Override
    public void close() throws IOException {
        // Each field is null-checked because getProcessors or embeddingProviderRegistry may never
        // have run, which leaves the field unset.
        if (referenceRegistry != null) {
            referenceRegistry.close();
        }
        if (embeddingProviders != null) {
            embeddingProviders.close();
        }
        // Per-call inference-provider registries (one per getProcessors() /
        // getResponseProcessors() call).
        for (Runnable onClose : registryCloseHooks) {
            try {
                // Hooks run in registration order. The list is copy-on-write, so this loop
                // iterates a snapshot and is not disturbed if a concurrent getResponseProcessors
                // call adds a hook.
                onClose.run();
            } catch (RuntimeException ignored) {
                // best-effort close — a failing provider must not starve cleanup of the rest
            }
        }
    }

    @Override
    public Map<String, SearchProcessor.Factory<SearchRequestProcessor>> getRequestProcessors(
            SearchPipelinePlugin.Parameters parameters) {
        // Uses the shared provider registry. referenceRegistry is captured by value at this call,
        // while the thread pool goes through a supplier because it is only set in
        // createComponents.
        EmbeddingProviderRegistry providers = embeddingProviderRegistry();
        // Registers an immutable one-entry map under query_embedding, the same name the search
        // extension uses in getSearchExts.
        return Collections.singletonMap(
            "query_embedding",
            new QueryEmbeddingSearchRequestProcessor.Factory(
                providers,
                referenceRegistry,
                parameters.namedXContentRegistry,
                () -> threadPool));
    }

    @Override
    public Map<String, SearchProcessor.Factory<SearchResponseProcessor>> getResponseProcessors(
            SearchPipelinePlugin.Parameters parameters) {
        // Builds a second inference registry, separate from the one in getProcessors, with the
        // same two provider ids. Only multimodal_rerank uses it.
        Map<String, InferenceProvider> inferenceMap = new HashMap<>();
        inferenceMap.put(BEDROCK_PROVIDER, new BedrockInferenceProvider());
        inferenceMap.put(HTTP_PROVIDER, new HttpInferenceProvider(() -> sourceAccessController));
        // Drained by close(): a fresh instance is built per getResponseProcessors() call.
        InferenceProviderRegistry inferenceRegistry = new InferenceProviderRegistry(inferenceMap);
        registryCloseHooks.add(inferenceRegistry::close);
        Map<String, SearchProcessor.Factory<SearchResponseProcessor>> responseProcessors = new HashMap<>();
        responseProcessors.put("multimodal_rerank",
            new MultimodalRerankResponseProcessor.Factory(inferenceRegistry));
        // retrieval_grounding captures the value referenceRegistry holds at this call.
        responseProcessors.put("retrieval_grounding",
            new RetrievalGroundingResponseProcessor.Factory(referenceRegistry));
        // compliance_redact reads cluster state through the null-guarded supplier and takes the
        // search pipeline thread context from parameters.
        responseProcessors.put("compliance_redact",
            new ComplianceRedactResponseProcessor.Factory(
                () -> clusterService == null ? null : clusterService.state(),
                parameters.threadContext));
        return responseProcessors;
    }

    @Override
    public List<SearchExtSpec<?>> getSearchExts() {
        // The constructor reference reads the query_embedding extension from a stream, and the
        // lambda parses it from XContent through QueryEmbeddingExtBuilder.parse.
        return Collections.singletonList(new SearchExtSpec<>(
            "query_embedding",
            QueryEmbeddingExtBuilder::new,
            parser -> QueryEmbeddingExtBuilder.parse(parser)
        ));
    }
}
