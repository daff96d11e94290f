/* Stand-in for the host node API (no registry serves it): per-thread request transients. */
package io.skylite.core.common.concurrent;

import java.util.HashMap;
import java.util.Map;

public class ThreadContext {
    private final ThreadLocal<Map<String, Object>> transients = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public <V> V getTransient(String key) {
        return (V) transients.get().get(key);
    }

    /** Wraps the command so it runs with a copy of this thread's context, restoring the runner's own afterwards. */
    public Runnable preserveContext(Runnable command) {
        Map<String, Object> saved = new HashMap<>(transients.get());
        return () -> {
            Map<String, Object> own = transients.get();
            transients.set(new HashMap<>(saved));
            try {
                command.run();
            } finally {
                transients.set(own);
            }
        };
    }

    /** Clears this thread's context, e.g. when a request ends. */
    public void clear() {
        transients.remove();
    }
}
