/* Stand-in for the host node API (no registry serves it): the node-global holder of the content fetch service. */
package io.skylite.core.content;

public final class ContentReferences {
    private static volatile ContentReferenceService service;

    private ContentReferences() {}

    public static void setService(ContentReferenceService s) {
        service = s;
    }

    /** Null until a plugin sets one. */
    public static ContentReferenceService getService() {
        return service;
    }
}
