package com.wellaza.jbsf.http;

import com.wellaza.jbsf.LoggerWrapper;
import com.wellaza.jbsf.RequestData;

import io.netty.channel.ChannelHandlerContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;

/**
 * TimeoutTaskExecutor is responsible for time tracking for every processing task using specified ServerRequestHandler. Server
 * may have certain requests which require much longer time to process, than should be considered normal.
 * 
 * 
 * TimeoutTaskExecutor accepts all requests, assigns its own thread from its own pool and tracks the task running time. Each
 * task is examined for timeout according to assigned deadline. In case the task has passed its deadline, it is cancelled.
 * All "stuck" tasks are tracked and their number can be queried.
 * 
 *
 */
public class TimeoutTaskExecutor {

    private int poolSize;
    private ExecutorService executor;
    private long timeoutMillis;

    protected ServerRequestHandler handler;
    private Object timerLock = new Object();
    private volatile boolean stopped;

    private final static LoggerWrapper logger = new LoggerWrapper(LogManager.getLogger(TimeoutTaskExecutor.class));

    private TreeMap<Long, FutureHolder> deadlines = new TreeMap<>();
    private Set<FutureHolder> stuckTasks = Collections.synchronizedSet(new HashSet<>());

    protected TimeoutTaskExecutor() {
    }
    public TimeoutTaskExecutor(final int timeoutSeconds) {
        // Uses at least 2 worker threads, even on a single-processor machine.
        this(Math.max(2, Runtime.getRuntime().availableProcessors() * 2), timeoutSeconds * 1000);
    }

    public TimeoutTaskExecutor(final int poolSize, final int timeoutMillis) {
        this.poolSize = poolSize;
        // One extra thread beyond poolSize, because the watchDeadlines loop occupies a pool thread
        // for as long as the executor lives.
        executor = Executors.newFixedThreadPool(poolSize + 1);
        this.timeoutMillis = timeoutMillis;
        executor.submit(new Callable<Void>() {
            @Override
            public Void call() {
                watchDeadlines();
                return null;
            }
        });
    }

    public void setHandler(ServerRequestHandler handler) {
        this.handler = handler;
    }

    /**
     * Accepts received request and its data in order to assign deadline and execute in its own thread pool.
     */
    public FutureHolder submit(final ChannelHandlerContext ctx, final RequestData request, final DataWrapper data) {
        // The key stored is the submission time. checkDeadline adds timeoutMillis when it checks,
        // so setTimeout also changes the limit for tasks already queued.
        long deadline = System.currentTimeMillis();
        final FutureHolder holder = new FutureHolder();
        // Holding the holder's lock until setFuture returns makes the worker's synchronized block
        // wait, so getFuture() is never read before it is assigned.
        synchronized (holder) {
            holder.setFuture(executor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    try {
                        synchronized (holder) {
                            // The watcher may cancel the future after the pool has picked the task
                            // but before this block runs. In that case the handler is never
                            // called.
                            if (holder.getFuture().isCancelled()) {
                                logger.warn("Task had no ability to start within desirable time and was cancelled", "pool size",
                                        poolSize, "stuck task count", stuckTasks.size());
                                throw new TimeoutException();
                            }
                            // From here on, an expired task is counted as stuck rather than as
                            // never run.
                            holder.markStarted();
                        }
                        handler.initContext(request, ctx);
                        handler.handleRequest(ctx, request, data);
                    } catch (Throwable e) {
                        handler.exceptionCaught(ctx, e);
                    } finally {
                        // Completion and removal happen under the holder's lock, so the watcher's
                        // isDone re-check sees a consistent state. A stuck task leaves the count
                        // once it really ends.
                        synchronized (holder) {
                            holder.complete();
                            stuckTasks.remove(holder);
                        }
                    }
                    return null;
                }
            }));
        }

        // The TreeMap is not thread-safe, so every access goes through its monitor. notify wakes
        // the watcher if it is waiting on an empty map.
        synchronized (deadlines) {
            addDeadline(deadline, holder);
            deadlines.notify();
        }

        return holder;
    }

    /**
     * Creates deadline
     */
    private void addDeadline(long deadlineTime, FutureHolder holder) {
        // Keys must be unique or put would overwrite another task. Three submissions at 5000 get
        // keys 5000, 5001 and 5002, which delays their checks by up to 2 ms.
        while (deadlines.containsKey(deadlineTime)) {
            deadlineTime++;
        }
        deadlines.put(deadlineTime, holder);
    }

    /**
     * Watches over the queued and active tasks.
     */
    private void watchDeadlines() {
        while (!stopped) {
            Map.Entry<Long, FutureHolder> current;

            synchronized (deadlines) {
                // Only the earliest key is watched, and checkDeadline returns only once that task
                // is done or expired. Later tasks wait their turn even if they have already
                // finished.
                while (true) {
                    if (!deadlines.isEmpty()) {
                        current = deadlines.firstEntry();
                        break;
                    }

                    // Checked under the map's lock, so a stop that notified before this wait is not
                    // missed.
                    if (stopped) {
                        return;
                    }
                    try {
                        // An interrupt is ignored here; the stopped flag alone ends the loop.
                        deadlines.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            checkDeadline(current);
        }
    }

    /**
     * The main part of deadline logic. Analyzes task status and is capable of cancelling tasks that passed their deadline or
     * taking no action in case the task is already finished.
     */
    private void checkDeadline(Map.Entry<Long, FutureHolder> current) {
        FutureHolder holder = current.getValue();
        long now = System.currentTimeMillis();
        for (;;) {
            if (stopped) {
                return;
            }

            long remains = 0;
            try {
                synchronized (timerLock) {
                    // Waits one slice of at most 1000 ms, so a finished task is noticed within
                    // about a second. An early wakeup only resumes the same slice. Example: key
                    // 10000, timeout 30000, now 12500 gives remains = min(1000, 27500) = 1000.
                    do {
                        remains = Math.min(1000, current.getKey() + timeoutMillis - now);
                        if (remains > 0) {
                            timerLock.wait(remains);
                        }
                        long wait = System.currentTimeMillis() - now;
                        now += wait;
                        remains = remains > 0 && wait < remains ? (remains - wait) : 0;
                    } while (remains > 0);
                }
            } catch (InterruptedException e) {
                now = System.currentTimeMillis();
                if (stopped) {
                    // Normal stop
                    logger.warn("Pooled executor is stopping.");
                }
                else {
                    logger.error("Pooled executor is interrupted abnormally.");
                }
            }
            if (holder.isDone()) {
                synchronized (deadlines) {
                    deadlines.remove(current.getKey());
                }
                return;
            }
            if (now >= current.getKey() + timeoutMillis) {
                synchronized (holder) {
                    // Re-checked under the holder's lock because the task may have completed since
                    // the check above.
                    if (!holder.isDone()) {
                        if (holder.isStarted()) {
                            stuckTasks.add(holder);
                            logger.warn("Task is stuck", "total stuckTasks", stuckTasks.size());
                        }
                        else {
                            logger.warn("Task would not be allowed to run", "total stuckTasks", stuckTasks.size());
                        }
                        // cancel(true) interrupts a running worker. A task that has not started
                        // will not run.
                        holder.getFuture().cancel(true);
                    }
                    else {
                        logger.warn("Task is finished right at deadline!", "total stuckTasks", stuckTasks.size());
                    }
                }
                synchronized (deadlines) {
                    deadlines.remove(current.getKey());
                }
                return;
            }
        }
    }

    /**
     * @return The number of tasks that are considered stuck.
     */
    public int getStuckCount() {
        return stuckTasks.size();
    }
    /**
     * Stops all watching activity and shuts the pool down. Active and queued tasks are allowed to
     * continue their work.
     */
    public void stop() {
        stopped = true;
        executor.shutdown();
        synchronized (deadlines) {
            deadlines.notify();
        }
        synchronized (timerLock) {
            timerLock.notify();
        }
    }

    public void setTimeout(long millis) {
        this.timeoutMillis = millis;
    }
}
