package unnamed;

import com.facebook.react.runtime.ReactHostImpl;

/** Reports a React instance that failed to start to its host's log. */
public final class TaskRunnable implements Runnable {
    public final ReactHostImpl host;
    public final ReactTask task;

    public TaskRunnable(ReactHostImpl host, ReactTask task, int kind) {
        this.host = host;
        this.task = task;
    }

    @Override
    public void run() {
        host.n.log("getOrCreateReactInstanceTask()", "Failed: " + task.error);
    }
}
