// Stand-in for the task engine's scheduler: runs Task classes, named by class name, once or
// periodically on a small in-process pool, each run with its TaskContext.
package com.adventnet.taskengine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskEngine {

    private static final Logger LOGGER = Logger.getLogger(TaskEngine.class.getName());
    private static final TaskEngine INSTANCE = new TaskEngine();

    private ScheduledExecutorService pool;
    private final Map<String, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<>();
    private final Map<String, Task> running = new ConcurrentHashMap<>();

    private TaskEngine() {
    }

    public static TaskEngine getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isRunning() {
        return pool != null && !pool.isShutdown();
    }

    /** Starts the pool; its size comes from the setting taskengine.threads. */
    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        AtomicInteger count = new AtomicInteger();
        int threads = Math.max(1, Integer.getInteger("taskengine.threads", 2));
        pool = Executors.newScheduledThreadPool(threads, r -> {
            Thread t = new Thread(r, "TaskEngine-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        LOGGER.log(Level.INFO, "Task engine started with {0} threads", threads);
    }

    /** Cancels every schedule, asks running tasks to stop and shuts the pool down. */
    public void stop() {
        ScheduledExecutorService p;
        synchronized (this) {
            p = pool;
            pool = null;
        }
        if (p == null) {
            return;
        }
        scheduled.values().forEach(f -> f.cancel(false));
        scheduled.clear();
        running.forEach((name, task) -> stopQuietly(name, task));
        p.shutdownNow();
        LOGGER.log(Level.INFO, "Task engine stopped");
    }

    /** Runs the Task class once after the delay, under context.getTaskName(). */
    public synchronized void scheduleOnce(String taskClassName, TaskContext context, long delay, TimeUnit unit) throws Exception {
        Class<? extends Task> cls = loadTask(taskClassName);
        ScheduledFuture<?> f = requirePool().schedule(() -> {
            run(cls, context);
            scheduled.remove(context.getTaskName());
        }, delay, unit);
        replace(context.getTaskName(), f);
    }

    /** Runs the Task class every period (fixed delay between runs), under context.getTaskName(). */
    public synchronized void schedulePeriodic(String taskClassName, TaskContext context, long initialDelay, long period, TimeUnit unit) throws Exception {
        if (period <= 0) {
            throw new IllegalArgumentException("period must be positive");
        }
        Class<? extends Task> cls = loadTask(taskClassName);
        replace(context.getTaskName(), requirePool().scheduleWithFixedDelay(() -> run(cls, context), initialDelay, period, unit));
    }

    /** Cancels the schedule of the named task and asks a running instance to stop; false if none. */
    public boolean cancel(String taskName) {
        ScheduledFuture<?> f = scheduled.remove(taskName);
        Task t = running.get(taskName);
        if (t != null) {
            stopQuietly(taskName, t);
        }
        return f != null && f.cancel(false);
    }

    public boolean isScheduled(String taskName) {
        ScheduledFuture<?> f = scheduled.get(taskName);
        return f != null && !f.isDone();
    }

    private ScheduledExecutorService requirePool() {
        if (!isRunning()) {
            throw new IllegalStateException("Task engine is not running");
        }
        return pool;
    }

    private void replace(String taskName, ScheduledFuture<?> f) {
        ScheduledFuture<?> old = scheduled.put(taskName, f);
        if (old != null) {
            old.cancel(false);
        }
    }

    private static Class<? extends Task> loadTask(String className) throws ClassNotFoundException {
        return Class.forName(className).asSubclass(Task.class);
    }

    private void run(Class<? extends Task> cls, TaskContext context) {
        String name = context.getTaskName();
        try {
            Task task = cls.getDeclaredConstructor().newInstance();
            running.put(name, task);
            LOGGER.log(Level.FINE, "Running task {0}", context);
            task.executeTask(context);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Task " + name + " (" + cls.getName() + ") failed", e);
        } finally {
            running.remove(name);
        }
    }

    private static void stopQuietly(String name, Task task) {
        try {
            task.stopTask();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "stopTask of " + name + " threw", e);
        }
    }
}
