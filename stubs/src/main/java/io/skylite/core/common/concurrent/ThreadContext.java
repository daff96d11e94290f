/* Stand-in for the host node API (no registry serves it): per-thread request headers and transients. */
package io.skylite.core.common.concurrent;

import java.util.HashMap;
import java.util.Map;

public class ThreadContext {
    private final ThreadLocal<Map<String, Object>> transients = ThreadLocal.withInitial(HashMap::new);
    private final ThreadLocal<Map<String, String>> headers = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public <V> V getTransient(String key) {
        return (V) transients.get().get(key);
    }

    public void putTransient(String key, Object value) {
        transients.get().put(key, value);
    }

    public String getHeader(String key) {
        return headers.get().get(key);
    }

    public void putHeader(String key, String value) {
        headers.get().put(key, value);
    }

    /** Wraps the command so it runs with a copy of this thread's context, restoring the runner's own afterwards. */
    public Runnable preserveContext(Runnable command) {
        Map<String, Object> savedTransients = new HashMap<>(transients.get());
        Map<String, String> savedHeaders = new HashMap<>(headers.get());
        return () -> {
            Map<String, Object> ownTransients = transients.get();
            Map<String, String> ownHeaders = headers.get();
            transients.set(new HashMap<>(savedTransients));
            headers.set(new HashMap<>(savedHeaders));
            try {
                command.run();
            } finally {
                transients.set(ownTransients);
                headers.set(ownHeaders);
            }
        };
    }

    /** Clears this thread's context, e.g. when a request ends. */
    public void clear() {
        transients.remove();
        headers.remove();
    }
}
