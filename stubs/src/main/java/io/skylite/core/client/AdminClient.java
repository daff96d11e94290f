/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.client;

public interface AdminClient {
    ClusterAdminClient cluster();

    IndicesAdminClient indices();
}
