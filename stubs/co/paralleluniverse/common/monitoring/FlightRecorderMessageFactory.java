// Replacement for the outside library interface co.paralleluniverse.common.monitoring.FlightRecorderMessageFactory: makes product-specific flight recorder messages.
package co.paralleluniverse.common.monitoring;

public interface FlightRecorderMessageFactory {
    FlightRecorderMessage makeFlightRecorderMessage(String clazz, String method, String format, Object[] args);
}
