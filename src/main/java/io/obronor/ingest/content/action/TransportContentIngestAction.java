/*
 * Executes a content ingest on the node: it builds an ingest document from the request, runs the
 * named pipeline through the ingest service, and indexes the pipeline's output through the client,
 * reporting either the outcome or any exception to the listener. The pipeline call returns its
 * result directly and the index call waits with actionGet, so both block the executing thread.
 */
package io.obronor.ingest.content.action;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.index.IndexResponse;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.client.Client;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.ingest.IngestDocument;
import io.skylite.core.ingest.IngestService;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;

import java.util.UUID;

/**
 * Runs the request's pipeline over its document with the binary part in the ingest metadata
 * ({@code _ingest._binary_content}, {@code _ingest._binary_content_type}), then indexes what the pipeline
 * produced. The binary part itself is never indexed.
 */
public class TransportContentIngestAction extends HandledTransportAction<ContentIngestRequest, ContentIngestResponse> {

    private final IngestService ingestService;
    private final Client client;

    @Inject
    public TransportContentIngestAction(TransportService transportService, ActionFilters actionFilters,
                                        IngestService ingestService, Client client) {
        super(ContentIngestAction.NAME, transportService, actionFilters, ContentIngestRequest::new);
        this.ingestService = ingestService;
        this.client = client;
    }

    @Override
    protected void doExecute(Task task, ContentIngestRequest request, ActionListener<ContentIngestResponse> listener) {
        try {
            // A missing id becomes a random UUID before the pipeline runs, so the pipeline, the
            // index request and the response all carry the same id.
            String id = request.id() == null ? UUID.randomUUID().toString() : request.id();
            IngestDocument document = new IngestDocument(request.index(), id, request.source());
            // The bytes go into ingest metadata rather than the source, which is where the
            // pipeline's processors read them.
            document.getIngestMetadata().put("_binary_content", request.binaryContent());
            if (request.binaryContentType() != null) {
                document.getIngestMetadata().put("_binary_content_type", request.binaryContentType());
            }
            IngestDocument result = ingestService.executePipeline(request.pipeline(), document);
            // A null result means the pipeline dropped the document; nothing is indexed and the
            // response reports noop.
            if (result == null) {
                listener.onResponse(new ContentIngestResponse(request.index(), id, "noop"));
                return;
            }
            // The target index is read from the pipeline's output rather than the request, so a
            // processor that changes _index redirects the write.
            String index = (String) result.getSourceAndMetadata().get(IngestDocument.Metadata.INDEX.getFieldName());
            IndexResponse indexed = client.index(new IndexRequest(index).id(id).source(result.getSource())).actionGet();
            listener.onResponse(new ContentIngestResponse(indexed.getIndex(), indexed.getId(), indexed.getResult()));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }
}
