// Stand-in for the Paper server API, written for this project.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread as the server ticks. Tasks may be scheduled from any thread. */
public class BukkitScheduler {
    private static final class Task {
        final Plugin plugin;
        final Runnable run;
        final long period;
        long due;

        Task(Plugin plugin, Runnable run, long due, long period) {
            this.plugin = plugin;
            this.run = run;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    /** Runs on the next tick. */
    public void runTask(Plugin plugin, Runnable task) { runTaskLater(plugin, task, 0); }

    /** Runs after the given number of ticks (at least one). */
    public void runTaskLater(Plugin plugin, Runnable task, long delay) { add(plugin, task, delay, -1); }

    /** Runs after delay ticks, then every period ticks. */
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        add(plugin, task, delay, Math.max(1, period));
    }

    private synchronized void add(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        tasks.add(new Task(plugin, task, tick + Math.max(1, delay), period));
    }

    /** Host side: advances to the given tick and runs what is due, in the order it was scheduled. */
    public void tick(long now) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick = now;
            for (Task t : tasks) if (t.due <= now) due.add(t);
            tasks.removeIf(t -> t.due <= now && t.period < 0);
        }
        for (Task t : due) {
            if (!t.plugin.isEnabled()) continue;
            if (t.period > 0) t.due = now + t.period;
            try {
                t.run.run();
            } catch (RuntimeException | Error e) {
                t.plugin.getLogger().log(Level.WARNING, "Task of " + t.plugin.getName() + " threw", e);
            }
        }
    }

    /** Host side: drops the tasks of a plug-in being disabled. */
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> t.plugin == plugin);
    }
}
