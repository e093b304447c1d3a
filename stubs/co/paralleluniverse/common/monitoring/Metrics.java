// Replacement for the outside library class co.paralleluniverse.common.monitoring.Metrics: get-or-create access to one shared metrics-core registry.
package co.paralleluniverse.common.monitoring;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;
import com.codahale.metrics.Timer;

/**
 * The registry is also reachable as {@code SharedMetricRegistries.getOrCreate("co.paralleluniverse")}.
 */
public final class Metrics {
    private static final MetricRegistry registry = SharedMetricRegistries.getOrCreate("co.paralleluniverse");

    public static Meter meter(String name) {
        return registry.meter(name);
    }

    public static Histogram histogram(String name) {
        return registry.histogram(name);
    }

    public static Timer timer(String name) {
        return registry.timer(name);
    }

    public static Counter counter(String name) {
        return registry.counter(name);
    }

    /**
     * Registers the metric, replacing one registered earlier under the same name.
     */
    public static <T extends Metric> T register(String name, T metric) {
        registry.remove(name);
        return registry.register(name, metric);
    }

    private Metrics() {
    }
}
