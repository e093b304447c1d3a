// Replacement for the outside library class net.padlocksoftware.padlock.license.LicenseState: results of a licence validation.
package net.padlocksoftware.padlock.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LicenseState {
    private final List<TestResult> results;

    public LicenseState(List<TestResult> results) {
        this.results = new ArrayList<>(results);
    }

    public List<TestResult> getFailedTests() {
        final List<TestResult> failed = new ArrayList<>();
        for (TestResult result : results) {
            if (!result.isPassed())
                failed.add(result);
        }
        return Collections.unmodifiableList(failed);
    }
}
