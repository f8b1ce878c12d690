package standin.server;

import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Part of the stand-in host: a main thread at 20 ticks a second and a pool for async tasks. It
 * counts the work in flight (tasks due now, running tasks, async tasks), so the console can wait
 * until a line's work has finished; tasks delayed to a later tick are not counted until they run.
 */
final class Scheduler implements BukkitScheduler {

    private static final long TICK_NANOS = 50_000_000L;

    private final Object lock = new Object();
    private final PriorityQueue<Task> queue = new PriorityQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async worker");
        t.setDaemon(true);
        return t;
    });
    private final Consumer<Throwable> onError;
    private final Thread mainThread;
    private long tick;
    private long seq;
    private int busy;
    private volatile boolean running = true;

    Scheduler(Consumer<Throwable> onError) {
        this.onError = onError;
        this.mainThread = new Thread(this::loop, "Server thread");
        mainThread.start();
    }

    /**
     * The plugin argument is ignored in every scheduling method here, whereas Bukkit rejects tasks
     * from a disabled plug-in and ties each task to its plug-in.
     */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        synchronized (lock) {
            Task t = new Task(task, tick + Math.max(0, delayTicks), seq++);
            // A task due now belongs to the work of whatever scheduled it.
            t.counted = delayTicks <= 0;
            if (t.counted) {
                busy++;
            }
            queue.add(t);
            lock.notifyAll();
            return t;
        }
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(task, 0, 0);
        synchronized (lock) {
            busy++;
        }
        async.execute(() -> {
            try {
                if (!t.cancelled) {
                    task.run();
                }
            } catch (Throwable ex) {
                onError.accept(ex);
            } finally {
                done();
            }
        });
        return t;
    }

    /** Waits until no counted work is left. */
    void awaitIdle() throws InterruptedException {
        synchronized (lock) {
            while (busy > 0) {
                lock.wait();
            }
        }
    }

    /** Lets the given number of ticks pass and the tasks due by then run. */
    void waitTicks(long ticks) throws InterruptedException {
        synchronized (lock) {
            long target = tick + ticks;
            while (tick < target || (!queue.isEmpty() && queue.peek().due <= target)) {
                lock.wait();
            }
        }
        awaitIdle();
    }

    void shutdown() throws InterruptedException {
        running = false;
        synchronized (lock) {
            queue.clear();
            lock.notifyAll();
        }
        mainThread.join(5000);
        async.shutdown();
        async.awaitTermination(5, TimeUnit.SECONDS);
    }

    private void done() {
        synchronized (lock) {
            busy--;
            lock.notifyAll();
        }
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            Task task;
            synchronized (lock) {
                Task head = queue.peek();
                if (head == null || head.due > tick) {
                    long wait = next - System.nanoTime();
                    if (wait <= 0) {
                        tick++;
                        next += TICK_NANOS;
                        lock.notifyAll();
                    } else {
                        try {
                            lock.wait(wait / 1_000_000, (int) (wait % 1_000_000));
                        } catch (InterruptedException ex) {
                            return;
                        }
                    }
                    continue;
                }
                task = queue.poll();
                if (!task.counted) {
                    task.counted = true;
                    busy++;
                }
            }
            try {
                task.runnable.run();
            } catch (Throwable ex) {
                onError.accept(ex);
            } finally {
                done();
            }
        }
    }

    private final class Task implements BukkitTask, Comparable<Task> {
        private final Runnable runnable;
        private final long due;
        private final long order;
        private boolean counted;
        private volatile boolean cancelled;

        private Task(Runnable runnable, long due, long order) {
            this.runnable = runnable;
            this.due = due;
            this.order = order;
        }

        @Override
        public void cancel() {
            synchronized (lock) {
                cancelled = true;
                if (queue.remove(this) && counted) {
                    busy--;
                    lock.notifyAll();
                }
            }
        }

        @Override
        public int compareTo(Task other) {
            return due != other.due ? Long.compare(due, other.due) : Long.compare(order, other.order);
        }
    }
}
