/* Stand-in for the host node API (no registry serves it): the agent runtime's tool contract. */
package io.skylite.ml.common.engine.tools;

import io.skylite.common.action.ActionListener;

import java.util.Map;

public interface Tool {
    String getType();

    String getVersion();

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    Map<String, Object> getAttributes();

    void setAttributes(Map<String, Object> attributes);

    boolean validate(Map<String, String> parameters);

    <T> void run(Map<String, String> parameters, ActionListener<T> listener);

    interface Factory<T extends Tool> {
        T create(Map<String, Object> params);

        String getDefaultType();

        String getDefaultVersion();

        String getDefaultDescription();

        Map<String, Object> getDefaultAttributes();
    }
}
