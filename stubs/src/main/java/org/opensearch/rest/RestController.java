/* Stand-in for the host node API (no registry serves it): the node's route table; handlers are registered by the stand-in node. */
package org.opensearch.rest;

public class RestController {
}
