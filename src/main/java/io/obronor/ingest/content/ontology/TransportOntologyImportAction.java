/*
 * Imports an ontology into a vocabulary index named by the request. It checks the URI scheme
 * against the registry, creates the index if it is missing, resolves the reference, and streams
 * its bytes through a format-specific reader into an IndexingOntologySink. The sink calls back
 * into this action through its BatchWriter: it maps each new predicate as a graph_edge field, and
 * it bulk-indexes documents one batch at a time. After the final flush the index is refreshed and
 * the cached gazetteer for that vocabulary is dropped. The response carries the sink's counts and
 * the elapsed milliseconds.
 */
package io.obronor.ingest.content.ontology;

import io.obronor.ingest.content.enrich.ConceptGazetteers;
import io.obronor.ingest.content.reference.ContentReference;
import io.obronor.ingest.content.reference.ContentReferenceRegistry;
import io.skylite.common.action.ActionListener;
import io.skylite.common.xcontent.XContentFactory;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.admin.indices.create.CreateIndexRequest;
import io.skylite.core.action.admin.indices.exists.IndicesExistsRequest;
import io.skylite.core.action.admin.indices.exists.IndicesExistsResponse;
import io.skylite.core.action.admin.indices.mapping.put.PutMappingRequest;
import io.skylite.core.action.admin.indices.refresh.RefreshRequest;
import io.skylite.core.action.bulk.BulkItemResponse;
import io.skylite.core.action.bulk.BulkRequest;
import io.skylite.core.action.bulk.BulkResponse;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.client.Client;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.settings.Settings;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.ontology.ConceptIds;
import io.skylite.ontology.EdgeListReader;
import io.skylite.ontology.OntologyReader;
import io.skylite.ontology.RdfOntologyReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Fetches an ontology through the {@link ContentReferenceRegistry} (the same
 * resolvers and the same content-source policy as every other fetch this
 * plugin makes), parses it, and writes one document per concept with its
 * relations as {@code graph_edge} values.
 *
 * <p>The fetched bytes are streamed into the sink. The import is restartable
 * rather than all-or-nothing: concept and edge identities are derived, so a
 * second run repairs a run that died part-way by overwriting in place.</p>
 */
public class TransportOntologyImportAction extends HandledTransportAction<OntologyImportRequest, OntologyImportResponse> {

    /**
     * Every admin and bulk call below waits on actionGet, so an import occupies its thread from
     * start to finish.
     */
    private final Client client;
    /**
     * Supplies the registry that is used both for the scheme check and for resolving the URI.
     */
    private final OntologySources sources;
    /**
     * Cached per vocabulary; the entry for the imported index is invalidated once the import has
     * landed.
     */
    private final ConceptGazetteers gazetteers;

    @Inject
    public TransportOntologyImportAction(
        TransportService transportService,
        ActionFilters actionFilters,
        Client client,
        OntologySources sources,
        ConceptGazetteers gazetteers
    ) {
        // The last argument names the executor the request is handled on; because the whole import
        // blocks inside doExecute, it holds that thread until it finishes.
        super(OntologyImportAction.NAME, transportService, actionFilters, OntologyImportRequest::new, "generic");
        this.client = client;
        this.sources = sources;
        this.gazetteers = gazetteers;
    }

    @Override
    protected void doExecute(Task task, OntologyImportRequest request, ActionListener<OntologyImportResponse> listener) {
        // runImport runs to completion on this thread, so any exception it throws reaches
        // onFailure. That covers everything from a malformed URI to a partially failed batch.
        try {
            listener.onResponse(runImport(request));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    /**
     * The order of steps matters. The scheme is checked before anything is created, the index
     * exists before fetching starts, predicates are mapped before their documents are written, and
     * the refresh and cache invalidation come only after every batch has been written.
     */
    private OntologyImportResponse runImport(OntologyImportRequest request) throws IOException {
        final long start = System.currentTimeMillis();
        // The vocabulary name is used directly as the index name.
        final String index = request.vocabulary();
        final URI uri = parse(request.uri());

        final ContentReferenceRegistry registry = sources.registry();
        // Checked before ensureVocabularyIndex, so an unsupported scheme fails without creating an
        // index. A URI with no scheme passes null, which registry.supports rejects, so it also
        // ends up here.
        if (registry.supports(uri.getScheme()) == false) {
            throw new IllegalArgumentException(
                "no content reference resolver handles the scheme ["
                    + uri.getScheme()
                    + "]; a vocabulary is fetched through the same resolvers and the same content-source policy as every other fetch this "
                    + "plugin makes"
            );
        }

        // Make sure there is somewhere to write before fetching anything.
        ensureVocabularyIndex(index);

        // The registry runs its source-access check before handing off to the resolver. Resolvers
        // can fail here before any bytes are streamed; the Azure resolver, for example, reads blob
        // metadata and enforces its size cap.
        final ContentReference reference = registry.resolve(uri, request.referenceConfig());

        // The callbacks close over index, so every predicate mapping and every batch goes to this
        // vocabulary's index.
        final IndexingOntologySink sink = new IndexingOntologySink(
            request.batchSize(),
            request.maxConcepts(),
            new IndexingOntologySink.BatchWriter() {
                @Override
                public void ensurePredicate(String predicate) {
                    // Must complete before any document carrying this predicate is indexed;
                    // otherwise the field would not be typed as graph_edge.
                    mapPredicate(index, predicate);
                }

                @Override
                public void write(List<IndexingOntologySink.Document> batch) {
                    indexBatch(index, batch);
                }
            }
        );
        // try-with-resources closes both streams even when the reader throws. The bytes are always
        // decoded as UTF-8, whatever content type the reference reports.
        try (
            InputStream bytes = reference.openStream();
            Reader source = new InputStreamReader(bytes, StandardCharsets.UTF_8)
        ) {
            readerFor(request).read(source, sink);
        }
        // Writes whatever the sink still holds once reading ends. It runs only when reading
        // succeeded, because an exception from read skips it.
        sink.flush();

        // Search visibility: without this an import is invisible until the next refresh.
        client.admin().indices().refresh(new RefreshRequest(index)).actionGet();
        // The next enrichment must see the new vocabulary, not the one it cached.
        gazetteers.invalidate(index);

        // Elapsed time is wall-clock milliseconds measured from the start of runImport, so it
        // includes index creation, fetching, indexing and the refresh.
        return new OntologyImportResponse(index, sink.concepts(), sink.relations(), sink.predicates(), System.currentTimeMillis() - start);
    }

    /**
     * Rethrows a URISyntaxException as IllegalArgumentException, quoting the raw string and
     * keeping the cause.
     */
    private static URI parse(String uri) {
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("[uri] is not a valid URI: [" + uri + "]", e);
        }
    }

    private OntologyReader readerFor(OntologyImportRequest request) {
        // Any format other than "edge_list", null included, gets the RDF reader. Only the first
        // character of the delimiter is used, and a null delimiter is passed on as null.
        if (OntologyImportRequest.EDGE_LIST.equals(request.format())) {
            Character delimiter = request.delimiter() == null ? null : request.delimiter().charAt(0);
            // Each import builds a fresh ConceptIds for its reader.
            return new EdgeListReader(request.predicate(), new ConceptIds(), delimiter);
        }
        return new RdfOntologyReader(Profiles.of(request.profile()), new ConceptIds());
    }

    /** Creates the index with the fixed concept mapping, or leaves an existing one untouched. */
    private void ensureVocabularyIndex(String index) throws IOException {
        // An existing index keeps its mapping and settings untouched; only predicate fields are
        // added to it later, by mapPredicate.
        if (client.admin().indices().exists(new IndicesExistsRequest(index)).actionGet().isExists()) {
            return;
        }
        // Fixed fields: id is a long, while iri, label and alt_labels are keywords. Relation
        // fields are not part of this mapping.
        XContentBuilder mapping = XContentFactory.jsonBuilder().startObject()
            .startObject("properties")
            .startObject("id")
            .field("type", "long")
            .endObject()
            .startObject("iri")
            .field("type", "keyword")
            .endObject()
            .startObject("label")
            .field("type", "keyword")
            .endObject()
            .startObject("alt_labels")
            .field("type", "keyword")
            .endObject()
            .endObject()
            .endObject();
        // Created with a single primary shard.
        client.admin()
            .indices()
            .create(new CreateIndexRequest(index).mapping(mapping).settings(Settings.builder().put("index.number_of_shards", 1).build()))
            .actionGet();
    }

    /** Maps one relation as a {@code graph_edge}; must run before any document carrying it is indexed. */
    private void mapPredicate(String index, String predicate) {
        try {
            // The predicate string is used verbatim as the field name.
            XContentBuilder mapping = XContentFactory.jsonBuilder().startObject()
                .startObject("properties")
                .startObject(predicate)
                .field("type", "graph_edge")
                .endObject()
                .endObject()
                .endObject();
            // A put-mapping call is sent every time this runs. The IOException from building the
            // JSON is wrapped unchecked so it can surface through ensurePredicate, which declares
            // no checked exception here.
            client.admin().indices().putMapping(new PutMappingRequest(index).source(mapping)).actionGet();
        } catch (IOException e) {
            throw new IllegalStateException("could not map edge field [" + predicate + "] on [" + index + "]", e);
        }
    }

    /**
     * Writes one batch, and fails the import if anything in it did not land.
     *
     * <p>This is not all-or-nothing: items that were written stay written, and
     * running the same import again overwrites them in place because concept
     * and edge identities are derived. The failure names how many documents
     * were lost and the first reason.</p>
     */
    private void indexBatch(String index, List<IndexingOntologySink.Document> batch) {
        // Document ids come from the sink, so rerunning an import overwrites the same documents
        // instead of adding new ones.
        BulkRequest bulk = new BulkRequest();
        for (IndexingOntologySink.Document document : batch) {
            bulk.add(new IndexRequest(index).id(document.id()).source(document.source()));
        }
        BulkResponse response = client.bulk(bulk).actionGet();
        if (response.hasFailures() == false) {
            return;
        }
        // Counts the failed items and keeps only the first failure message.
        int failed = 0;
        String first = null;
        for (BulkItemResponse item : response.getItems()) {
            if (item.isFailed()) {
                failed++;
                if (first == null) {
                    first = item.getFailureMessage();
                }
            }
        }
        // Example: if 3 items of a 500-document batch are rejected, the message starts "[3] of
        // [500] documents", and earlier batches stay written.
        throw new IllegalStateException(
            "["
                + failed
                + "] of ["
                + batch.size()
                + "] documents in a batch failed to index, so the import stopped: "
                + first
                + ". Concept and edge identities are derived, so running the same import again repairs it in place rather than duplicating "
                + "what was already written; a smaller [batch_size] helps if the cluster was rejecting writes."
        );
    }
}
