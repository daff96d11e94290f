package io.obronor.ingest.content.action;

import io.skylite.core.action.ActionType;

/** Action type for ingesting one document with a binary part through a pipeline. */
public class ContentIngestAction extends ActionType<ContentIngestResponse> {

    public static final ContentIngestAction INSTANCE = new ContentIngestAction();
    public static final String NAME = "indices:data/write/content_ingest";

    private ContentIngestAction() {
        super(NAME, ContentIngestResponse::new);
    }
}
