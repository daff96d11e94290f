/* Stand-in for the host node API (no registry serves it): found with ServiceLoader; offers tool factories to the agent runtime. */
package io.skylite.ml.common.engine.tools;

import java.util.List;

public interface AgentExtension {
    List<Tool.Factory<? extends Tool>> getToolFactories();
}
