// Replacement for the outside library class net.padlocksoftware.padlock.license.TestResult: outcome of one licence check.
package net.padlocksoftware.padlock.license;

public final class TestResult {
    private final LicenseTest test;
    private final boolean passed;

    public TestResult(LicenseTest test, boolean passed) {
        this.test = test;
        this.passed = passed;
    }

    public LicenseTest getTest() {
        return test;
    }

    public String getResultDescription() {
        return test.getMessage(passed);
    }

    boolean isPassed() {
        return passed;
    }
}
