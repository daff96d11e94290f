/* Stand-in for the host node API (no registry serves it): the node is alone, so actions run locally and nothing crosses a transport. */
package io.skylite.core.transport;

public class TransportService {
}
