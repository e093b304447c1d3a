// Replacement for the outside library class co.paralleluniverse.concurrent.forkjoin.ParkableForkJoinTask: only its Park signal is used, and nothing here throws it.
package co.paralleluniverse.concurrent.forkjoin;

public final class ParkableForkJoinTask {
    private ParkableForkJoinTask() {
    }

    /**
     * Never thrown: a waiting task blocks its worker instead of parking (see BlockableForkJoinTask).
     */
    public static final class Park extends RuntimeException {
        private Park() {
        }
    }
}
