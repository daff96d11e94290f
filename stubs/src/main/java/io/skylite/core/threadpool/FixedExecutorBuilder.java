/* Stand-in for the host node API (no registry serves it): a fixed-size pool with a bounded queue; prefix.size and prefix.queue_size override the defaults. */
package io.skylite.core.threadpool;

import io.skylite.core.settings.Settings;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FixedExecutorBuilder extends ExecutorBuilder<Object> {
    private final int size;
    private final int queueSize;
    private final String prefix;

    public FixedExecutorBuilder(Settings settings, String name, int size, int queueSize, String prefix, boolean trackEwma) {
        super(name);
        this.size = size;
        this.queueSize = queueSize;
        this.prefix = prefix;
    }

    @Override
    public ExecutorService build(Settings settings) {
        int threads = Integer.parseInt(settings.get(prefix + ".size", Integer.toString(size)));
        int queue = Integer.parseInt(settings.get(prefix + ".queue_size", Integer.toString(queueSize)));
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(queue),
            r -> {
                Thread t = new Thread(r, "node[" + name() + "]");
                t.setDaemon(true);
                return t;
            });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
