// Replacement for the outside library class co.paralleluniverse.common.monitoring.GenericRecordingDouble: an identity string of an object, captured at construction.
package co.paralleluniverse.common.monitoring;

public class GenericRecordingDouble {
    private final String string;

    public GenericRecordingDouble(Object obj) {
        this(obj, obj != null ? obj.getClass().getName() : null);
    }

    public GenericRecordingDouble(Object obj, String name) {
        this.string = obj == null ? "null" : name + "@" + Integer.toHexString(System.identityHashCode(obj));
    }

    @Override
    public String toString() {
        return string;
    }
}
