/* Stand-in for the host node API (no registry serves it): a result that a caller can wait for; failures are rethrown unchecked. */
package io.skylite.core.action;

public interface ActionFuture<T> {
    T actionGet();
}
