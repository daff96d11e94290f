/* Stand-in for the host node API (no registry serves it): sends a ToXContentObject response as JSON with 200, a failure to the channel's error path. */
package org.opensearch.rest.action;

import io.skylite.common.action.ActionListener;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.RestChannel;

public class RestToXContentListener<Response extends ToXContentObject> implements ActionListener<Response> {
    private final RestChannel channel;

    public RestToXContentListener(RestChannel channel) {
        this.channel = channel;
    }

    @Override
    public void onResponse(Response response) {
        try {
            XContentBuilder builder = channel.newBuilder();
            response.toXContent(builder, ToXContent.EMPTY_PARAMS);
            channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
        } catch (Exception e) {
            onFailure(e);
        }
    }

    @Override
    public void onFailure(Exception e) {
        channel.sendResponse(ErrorResponses.of(e));
    }
}
