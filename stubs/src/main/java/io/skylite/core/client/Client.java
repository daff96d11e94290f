/* Stand-in for the host node API (no registry serves it): what plugins call on the node: actions, documents and searches. */
package io.skylite.core.client;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFuture;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.ActionType;
import io.skylite.core.action.bulk.BulkRequest;
import io.skylite.core.action.bulk.BulkResponse;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.index.IndexResponse;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.search.SearchRequest;

public interface Client {
    <Request extends ActionRequest, Response extends ActionResponse> void execute(ActionType<Response> action, Request request,
                                                                                 ActionListener<Response> listener);

    AdminClient admin();

    ActionFuture<BulkResponse> bulk(BulkRequest request);

    ActionFuture<IndexResponse> index(IndexRequest request);

    ActionFuture<SearchResponse> search(SearchRequest request);
}
