/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.cluster.block;

public enum ClusterBlockLevel { READ, WRITE, METADATA_READ, METADATA_WRITE }
