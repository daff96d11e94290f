/* Stand-in for the host node API (no registry serves it): the validation errors of a request; answers 400. */
package io.skylite.common.action;

import java.util.ArrayList;
import java.util.List;

public class ActionRequestValidationException extends IllegalArgumentException {
    private final List<String> errors = new ArrayList<>();

    public void addValidationError(String error) {
        errors.add(error);
    }

    @Override
    public String getMessage() {
        return "Validation Failed: " + String.join("; ", errors);
    }
}
