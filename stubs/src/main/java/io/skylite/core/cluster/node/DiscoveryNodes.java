/* Stand-in for the host node API (no registry serves it): the nodes of the cluster (the stand-in node is alone). */
package io.skylite.core.cluster.node;

public class DiscoveryNodes {
}
