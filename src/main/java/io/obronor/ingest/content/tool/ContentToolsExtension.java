package io.obronor.ingest.content.tool;

import io.skylite.ml.common.engine.tools.AgentExtension;
import io.skylite.ml.common.engine.tools.Tool;

import java.util.List;

/**
 * SPI entry point: exposes the five content tools to the SkyLite ML agent
 * runtime.
 */
public class ContentToolsExtension implements AgentExtension {
    @Override
    public List<Tool.Factory<? extends Tool>> getToolFactories() {
        // Each factory is the shared instance from getInstance. A tool is offered through this
        // extension only if it is listed here.
        return List.of(
                ExtractContentTool.Factory.getInstance(),
                FetchContentTool.Factory.getInstance(),
                ImageRegionsTool.Factory.getInstance(),
                ComplianceTool.Factory.getInstance(),
                DisseminationTool.Factory.getInstance());
    }
}
