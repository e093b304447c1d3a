package co.paralleluniverse.db.tree;

/**
 * Test-only double of the licence check: on the test class path it takes the place of the main
 * Init, so the tests begin behind the check. It never ships.
 */
public class Init {
    public static void init() {
    }

    static int getMaxElements() {
        return -1;
    }

    /**
     * Holds only static members, so no instance is ever made.
     */
    private Init() {
    }
}
