// Replacement for the outside library class co.paralleluniverse.common.monitoring.FlightRecorderMessage: a recorded message, formatted only when printed.
package co.paralleluniverse.common.monitoring;

import java.util.Arrays;
import java.util.IllegalFormatException;

public class FlightRecorderMessage {
    private final String clazz;
    private final String method;
    private final String format;
    private final Object[] args;

    /**
     * Each argument is replaced by its recording double now, so later changes to it do not alter the record.
     */
    public FlightRecorderMessage(String clazz, String method, String format, Object[] args) {
        this.clazz = clazz;
        this.method = method;
        this.format = format;
        if (args == null)
            this.args = null;
        else {
            this.args = new Object[args.length];
            for (int i = 0; i < args.length; i++)
                this.args[i] = recordingDouble(args[i]);
        }
    }

    public Object recordingDouble(Object obj) {
        if (obj instanceof RecordingDouble)
            return ((RecordingDouble) obj).getRecordingDouble();
        return obj;
    }

    @Override
    public String toString() {
        return clazz + "." + method + ": " + formatMessage();
    }

    private String formatMessage() {
        if (args == null)
            return format;
        final Object[] as = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            as[i] = args[i] instanceof Object[] ? Arrays.deepToString((Object[]) args[i]) : args[i];
        try {
            return String.format(format, as);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.toString(as);
        }
    }
}
