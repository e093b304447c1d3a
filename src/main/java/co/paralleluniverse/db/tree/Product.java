package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.monitoring.FlightRecorderMessageFactory;

/**
 * The product a database is built as: its name, used for the monitors, and how its flight
 * recorder messages are made.
 */
public abstract class Product {
    private final String name;

    public Product(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Null means plain flight recorder messages.
     */
    protected FlightRecorderMessageFactory getFlightRecorderMessageFactory() {
        // Subclasses override this to supply their own factory.
        return null;
    }
}
