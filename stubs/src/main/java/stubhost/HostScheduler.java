// Stand-in of a server's scheduler for this project's console host: sync tasks run on the one main
// thread, which ticks 20 times a second; async tasks run on a pool of other threads.
package stubhost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class HostScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> sync = new ArrayList<>();
    private final List<Task> async = new ArrayList<>();
    /**
     * At most four async tasks run at once here; a server's async pool adds threads as needed.
     */
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, runnable -> {
        final Thread thread = new Thread(runnable, "Async Task Thread");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean isSync;
        private final long period;
        private long nextTick;
        private volatile boolean cancelled;
        private Future<?> future;

        Task(Plugin owner, Runnable runnable, boolean isSync, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.isSync = isSync;
            this.period = period;
            this.nextTick = currentTick + Math.max(isSync ? 1 : 0, delay);
        }

        @Override
        public int getTaskId() { return id; }

        @Override
        public Plugin getOwner() { return owner; }

        @Override
        public boolean isSync() { return isSync; }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() {
            cancelled = true;
            if (future != null) future.cancel(false);
        }

        private void runSafely() {
            if (cancelled) return;
            try {
                runnable.run();
            } catch (Throwable t) {
                owner.getLogger().log(java.util.logging.Level.WARNING, "Task #" + id + " generated an exception", t);
            }
        }
    }

    /** Runs on the main thread once a tick: every sync task that is due. */
    void tick() {
        final List<Task> due = new ArrayList<>();
        synchronized (sync) {
            currentTick++;
            sync.removeIf(task -> task.cancelled);
            for (Task task : sync) if (task.nextTick <= currentTick) due.add(task);
        }
        for (Task task : due) {
            task.runSafely();
            synchronized (sync) {
                if (task.period > 0) task.nextTick = currentTick + task.period;
                else sync.remove(task);
            }
        }
    }

    private BukkitTask sync(Plugin plugin, Runnable runnable, long delay, long period) {
        final Task task = new Task(plugin, runnable, true, delay, period);
        synchronized (sync) {
            sync.add(task);
        }
        return task;
    }

    private BukkitTask async(Plugin plugin, Runnable runnable, long delay, long period) {
        final Task task = new Task(plugin, runnable, false, delay, period);
        synchronized (async) {
            async.add(task);
        }
        // Async delays and periods are timed by the clock at 50 ms a tick, not counted in the main
        // thread's ticks as on a server, so they don't slow down when ticks run late.
        task.future = period > 0
                ? pool.scheduleAtFixedRate(task::runSafely, Math.max(0, delay) * 50, period * 50, TimeUnit.MILLISECONDS)
                : pool.schedule(() -> {
                    task.runSafely();
                    synchronized (async) {
                        async.remove(task);
                    }
                }, Math.max(0, delay) * 50, TimeUnit.MILLISECONDS);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return sync(plugin, task, 0, 0); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return async(plugin, task, 0, 0); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return sync(plugin, task, delay, 0); }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return async(plugin, task, delay, 0); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return sync(plugin, task, delay, Math.max(1, period)); }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return async(plugin, task, delay, Math.max(1, period)); }

    @Override
    public void cancelTask(int taskId) {
        for (Task task : tasks()) if (task.id == taskId) task.cancel();
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks()) if (task.owner == plugin) task.cancel();
    }

    private List<Task> tasks() {
        final List<Task> all = new ArrayList<>();
        synchronized (sync) {
            all.addAll(sync);
        }
        synchronized (async) {
            all.addAll(async);
        }
        return all;
    }

    void shutdown() throws InterruptedException {
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);
    }
}
