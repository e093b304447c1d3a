// Replacement for the outside library class net.padlocksoftware.padlock.license.LicenseTest: a named licence check.
package net.padlocksoftware.padlock.license;

public final class LicenseTest {
    private final String id;
    private final String name;
    private final String passMessage;
    private final String failMessage;

    public LicenseTest(String id, String name, String passMessage, String failMessage) {
        this.id = id;
        this.name = name;
        this.passMessage = passMessage;
        this.failMessage = failMessage;
    }

    public String getName() {
        return name;
    }

    String getMessage(boolean passed) {
        return passed ? passMessage : failMessage;
    }
}
