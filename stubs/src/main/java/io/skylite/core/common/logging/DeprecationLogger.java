/* Stand-in for the host node API (no registry serves it): logs each deprecation key once. */
package io.skylite.core.common.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DeprecationLogger {
    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();
    private final Logger logger;

    private DeprecationLogger(Logger logger) {
        this.logger = logger;
    }

    public static DeprecationLogger getLogger(Class<?> clazz) {
        return new DeprecationLogger(LogManager.getLogger("deprecation." + clazz.getName()));
    }

    public void deprecate(String key, String message, Object... params) {
        if (SEEN.add(key)) logger.warn(message, params);
    }
}
