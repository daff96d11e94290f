/* Stand-in for the host node API (no registry serves it): the node applies no action filters. */
package io.skylite.core.action;

public class ActionFilters {
}
