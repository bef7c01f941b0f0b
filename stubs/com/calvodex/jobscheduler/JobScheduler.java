// Stand-in for the job scheduler library's JobScheduler: an in-process pool of worker threads that
// runs queued jobs with the executor class their JobExecutorEnum names. The executor class must
// have a public constructor taking a JobInfoObject and the methods execute(),
// onJobExecutionFailure(Exception) and onJobExecutionTimeOut(TimeoutException). A job runs as the
// user who queued it.
package com.calvodex.jobscheduler;

import com.calvodex.mdh.MDHThreadLocal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JobScheduler {

    private static final Logger LOGGER = Logger.getLogger(JobScheduler.class.getName());

    private static ExecutorService workers;
    private static ExecutorService runners;
    private static long jobTimeoutSeconds;

    private JobScheduler() {
    }

    public static boolean isJobSchedulerRunning() {
        synchronized (JobScheduler.class) {
            return workers != null && !workers.isShutdown();
        }
    }

    /** Starts the worker pool; sizes come from the settings jobscheduler.threads and jobscheduler.job.timeout.seconds. */
    public static void start() {
        start(Integer.getInteger("jobscheduler.threads", 4), Long.getLong("jobscheduler.job.timeout.seconds", 600L));
    }

    public static synchronized void start(int threads, long timeoutSeconds) {
        if (isJobSchedulerRunning()) {
            return;
        }
        AtomicInteger count = new AtomicInteger();
        workers = Executors.newFixedThreadPool(Math.max(1, threads), r -> daemon(r, "JobScheduler-worker-" + count.incrementAndGet()));
        runners = Executors.newCachedThreadPool(r -> daemon(r, "JobScheduler-job-" + count.incrementAndGet()));
        jobTimeoutSeconds = timeoutSeconds;
        LOGGER.log(Level.INFO, "Job scheduler started with {0} threads", threads);
    }

    /** Stops taking jobs and waits up to 30 seconds for queued jobs to finish. */
    public static void stop() {
        ExecutorService w;
        ExecutorService r;
        synchronized (JobScheduler.class) {
            w = workers;
            r = runners;
            workers = null;
            runners = null;
        }
        if (w == null) {
            return;
        }
        w.shutdown();
        try {
            if (!w.awaitTermination(30, TimeUnit.SECONDS)) {
                w.shutdownNow();
            }
        } catch (InterruptedException e) {
            w.shutdownNow();
            Thread.currentThread().interrupt();
        }
        r.shutdownNow();
        LOGGER.log(Level.INFO, "Job scheduler stopped");
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    static synchronized Future<?> submit(JobInfoObject job) {
        if (!isJobSchedulerRunning()) {
            throw new IllegalStateException("Job scheduler is not running; job " + job.getJobId() + " not queued");
        }
        ExecutorService r = runners;
        long timeout = jobTimeoutSeconds;
        Long userId = MDHThreadLocal.getUserId();
        return workers.submit(() -> runJob(job, r, timeout, userId));
    }

    private static void runJob(JobInfoObject job, ExecutorService r, long timeout, Long userId) {
        Object executor;
        try {
            Class<?> cls = Class.forName(job.getJobExecutor().getExecutorClassName());
            executor = cls.getConstructor(JobInfoObject.class).newInstance(job);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot create the executor for job " + job.getJobId() + " (" + job.getJobExecutor() + ")", e);
            return;
        }
        Future<?> run = r.submit(() -> {
            MDHThreadLocal.setUserId(userId);
            try {
                invoke(executor, "execute", new Class<?>[0]);
            } finally {
                MDHThreadLocal.removeHelpdesk();
            }
            return null;
        });
        try {
            run.get(timeout, TimeUnit.SECONDS);
            LOGGER.log(Level.FINE, "Job {0} done", job.getJobId());
        } catch (TimeoutException e) {
            run.cancel(true);
            LOGGER.log(Level.SEVERE, "Job {0} timed out after {1} s", new Object[]{job.getJobId(), timeout});
            callHandler(executor, "onJobExecutionTimeOut", TimeoutException.class, e);
        } catch (java.util.concurrent.ExecutionException e) {
            Throwable cause = e.getCause();
            Exception failure = cause instanceof Exception ? (Exception) cause : new Exception(cause);
            LOGGER.log(Level.SEVERE, "Job " + job.getJobId() + " failed", failure);
            callHandler(executor, "onJobExecutionFailure", Exception.class, failure);
        } catch (InterruptedException e) {
            run.cancel(true);
            Thread.currentThread().interrupt();
        }
    }

    private static void callHandler(Object executor, String name, Class<?> argType, Exception arg) {
        try {
            invoke(executor, name, new Class<?>[]{argType}, arg);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Handler " + name + " of " + executor.getClass().getName() + " threw", e);
        }
    }

    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = findMethod(target.getClass(), name, types);
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw new Exception(t);
        }
    }

    private static Method findMethod(Class<?> cls, String name, Class<?>[] types) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }
}
