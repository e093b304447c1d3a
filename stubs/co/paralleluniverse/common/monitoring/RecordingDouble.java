// Replacement for the outside library interface co.paralleluniverse.common.monitoring.RecordingDouble: a snapshot stand-in for a mutable recorded object.
package co.paralleluniverse.common.monitoring;

public interface RecordingDouble {
    Object getRecordingDouble();
}
