// Replacement for the outside library class co.paralleluniverse.common.util.Debug: global debug switches read from system properties.
package co.paralleluniverse.common.util;

import co.paralleluniverse.common.monitoring.FlightRecorder;

public final class Debug {
    private static final boolean debugMode = Boolean.getBoolean("co.paralleluniverse.debugMode");
    private static final boolean assertionsEnabled;
    private static final FlightRecorder globalFlightRecorder = debugMode ? new FlightRecorder("co.paralleluniverse") : null;

    static {
        boolean ea = false;
        assert ea = true;
        assertionsEnabled = ea;
    }

    public static boolean isDebug() {
        return debugMode;
    }

    public static boolean isAssertionsEnabled() {
        return assertionsEnabled;
    }

    public static boolean isUnitTest() {
        return Boolean.getBoolean("co.paralleluniverse.unitTest");
    }

    public static String getDumpFile() {
        return System.getProperty("co.paralleluniverse.flightRecorderDumpFile");
    }

    public static FlightRecorder getGlobalFlightRecorder() {
        return globalFlightRecorder;
    }

    public static void exit(int code) {
        final String fileName = getDumpFile();
        if (globalFlightRecorder != null && fileName != null && !fileName.trim().isEmpty())
            globalFlightRecorder.dump(fileName);
        System.exit(code);
    }

    private Debug() {
    }
}
