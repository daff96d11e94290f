/* Stand-in for the host node API (no registry serves it): validates a request, then runs the action. */
package io.skylite.core.action.support;

import io.skylite.common.action.ActionListener;
import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.tasks.Task;

import java.util.concurrent.atomic.AtomicLong;

public abstract class TransportAction<Request extends ActionRequest, Response extends ActionResponse> {
    private static final AtomicLong TASK_IDS = new AtomicLong();

    protected final String actionName;

    protected TransportAction(String actionName) {
        this.actionName = actionName;
    }

    public final void execute(Request request, ActionListener<Response> listener) {
        ActionRequestValidationException invalid = request.validate();
        if (invalid != null) {
            listener.onFailure(invalid);
            return;
        }
        try {
            // Gets a new task id but passes no filter chain and registers no task, unlike the host
            // class.
            doExecute(new Task(TASK_IDS.incrementAndGet(), actionName), request, listener);
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    protected abstract void doExecute(Task task, Request request, ActionListener<Response> listener);
}
