// Stand-in for the PBX host: its shared executor, on daemon threads.
package de.starface.core.component.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ExecutorComponent {

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        final Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    public ScheduledExecutorService getExecutorService() {
        return executor;
    }
}
