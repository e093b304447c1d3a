// Replacement for the outside library class co.paralleluniverse.common.monitoring.MonitoringServices: periodic timer notifications for the monitors.
package co.paralleluniverse.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * Sends a "structTimer" notification every 10 seconds to the structural listeners and a "perfTimer"
 * notification every second to the performance listeners, each with the handback it was added with.
 * The timers run on daemon threads.
 */
public final class MonitoringServices {
    public static final String STRUCTURAL_TIMER = "structTimer";
    public static final String PERF_TIMER = "perfTimer";
    private static final long STRUCTURAL_PERIOD_MILLIS = 10000;
    private static final long PERF_PERIOD_MILLIS = 1000;
    private static final MonitoringServices instance = new MonitoringServices();

    private final Map<NotificationListener, Object> structuralListeners = new ConcurrentHashMap<NotificationListener, Object>();
    private final Map<NotificationListener, Object> perfListeners = new ConcurrentHashMap<NotificationListener, Object>();
    private final AtomicLong sequenceNumber = new AtomicLong();
    private final ScheduledExecutorService timer;

    public static MonitoringServices getInstance() {
        return instance;
    }

    private MonitoringServices() {
        this.timer = Executors.newScheduledThreadPool(2, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                final Thread t = new Thread(r, "co.paralleluniverse-monitoring");
                t.setDaemon(true);
                return t;
            }
        });
        schedule(structuralListeners, STRUCTURAL_TIMER, STRUCTURAL_PERIOD_MILLIS);
        schedule(perfListeners, PERF_TIMER, PERF_PERIOD_MILLIS);
    }

    public void addStructuralNotificationListener(NotificationListener listener, Object handback) {
        structuralListeners.put(listener, handback);
    }

    public void removeStructuralNotificationListener(NotificationListener listener) {
        structuralListeners.remove(listener);
    }

    public void addPerfNotificationListener(NotificationListener listener, Object handback) {
        perfListeners.put(listener, handback);
    }

    public void removePerfNotificationListener(NotificationListener listener) {
        perfListeners.remove(listener);
    }

    private void schedule(final Map<NotificationListener, Object> listeners, final String type, long periodMillis) {
        timer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<NotificationListener, Object> e : listeners.entrySet()) {
                    final Notification n = new Notification(type, MonitoringServices.this, sequenceNumber.incrementAndGet(), System.currentTimeMillis());
                    try {
                        e.getKey().handleNotification(n, e.getValue());
                    } catch (Throwable t) {
                        // one failing monitor must not stop the timer for the others
                        t.printStackTrace();
                    }
                }
            }
        }, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }
}
