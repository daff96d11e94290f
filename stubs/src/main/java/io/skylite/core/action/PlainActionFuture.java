/* Stand-in for the host node API (no registry serves it): a listener that is also a future. */
package io.skylite.core.action;

import io.skylite.common.action.ActionListener;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class PlainActionFuture<T> implements ActionFuture<T>, ActionListener<T> {
    private final CompletableFuture<T> future = new CompletableFuture<>();

    @Override
    public void onResponse(T response) {
        future.complete(response);
    }

    @Override
    public void onFailure(Exception e) {
        future.completeExceptionally(e);
    }

    @Override
    public T actionGet() {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            if (c instanceof RuntimeException r) throw r;
            throw new RuntimeException(c);
        }
    }
}
