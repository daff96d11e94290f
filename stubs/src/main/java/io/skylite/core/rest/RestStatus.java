/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.rest;

public enum RestStatus {
    OK(200), CREATED(201), BAD_REQUEST(400), UNAUTHORIZED(401), FORBIDDEN(403), NOT_FOUND(404), METHOD_NOT_ALLOWED(405),
    CONFLICT(409), REQUEST_ENTITY_TOO_LARGE(413), TOO_MANY_REQUESTS(429), INTERNAL_SERVER_ERROR(500), SERVICE_UNAVAILABLE(503);

    private final int status;

    RestStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
