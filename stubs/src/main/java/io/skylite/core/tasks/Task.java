/* Stand-in for the host node API (no registry serves it): the task an action runs as. */
package io.skylite.core.tasks;

public class Task {
    private final long id;
    private final String action;

    public Task(long id, String action) {
        this.id = id;
        this.action = action;
    }

    public long getId() {
        return id;
    }

    public String getAction() {
        return action;
    }
}
