/* Stand-in for the host node API (no registry serves it): named executors (generic, same and those the plugins declare) and the thread context. */
package io.skylite.core.threadpool;

import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.settings.Settings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
    public static final class Names {
        public static final String SAME = "same";
        public static final String GENERIC = "generic";

        private Names() {}
    }

    private final ThreadContext threadContext = new ThreadContext();
    private final Map<String, ExecutorService> executors = new HashMap<>();

    public ThreadPool(Settings settings, List<ExecutorBuilder<?>> builders) {
        executors.put(Names.GENERIC, Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "node[generic]");
            t.setDaemon(true);
            return t;
        }));
        executors.put(Names.SAME, new DirectExecutor());
        for (ExecutorBuilder<?> b : builders) {
            executors.put(b.name(), b.build(settings));
        }
    }

    public ThreadContext getThreadContext() {
        return threadContext;
    }

    public ExecutorService executor(String name) {
        ExecutorService e = executors.get(name);
        if (e == null) throw new IllegalArgumentException("no executor service found for [" + name + "]");
        return e;
    }

    public void shutdown() {
        executors.values().forEach(ExecutorService::shutdownNow);
    }

    private static final class DirectExecutor extends AbstractExecutorService {
        @Override
        public void execute(Runnable command) {
            command.run();
        }

        @Override
        public void shutdown() {}

        @Override
        public List<Runnable> shutdownNow() {
            return List.of();
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return true;
        }
    }
}
