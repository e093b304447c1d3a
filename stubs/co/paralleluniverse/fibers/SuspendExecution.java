// Replacement for the outside library class co.paralleluniverse.fibers.SuspendExecution: checked marker of fiber-blocking methods.
package co.paralleluniverse.fibers;

/**
 * Nothing here throws it, unlike Quasar, which throws it to suspend fibers.
 */
public class SuspendExecution extends Exception {
    public SuspendExecution() {
    }
}
