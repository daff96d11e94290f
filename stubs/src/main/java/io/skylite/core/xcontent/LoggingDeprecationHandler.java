/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.xcontent;

public final class LoggingDeprecationHandler implements DeprecationHandler {
    public static final LoggingDeprecationHandler INSTANCE = new LoggingDeprecationHandler();

    private LoggingDeprecationHandler() {}
}
