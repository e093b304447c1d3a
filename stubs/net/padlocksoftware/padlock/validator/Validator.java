// Replacement for the outside library class net.padlocksoftware.padlock.validator.Validator: cannot verify the vendor's signature, so it refuses every licence.
package net.padlocksoftware.padlock.validator;

import net.padlocksoftware.padlock.license.License;
import net.padlocksoftware.padlock.license.LicenseState;
import net.padlocksoftware.padlock.license.LicenseTest;
import net.padlocksoftware.padlock.license.TestResult;

import java.util.ArrayList;
import java.util.List;

public class Validator {
    private static final LicenseTest SIGNATURE = new LicenseTest("SIGNATURE", "Signature test", "signature verified", "signature cannot be verified; no license is accepted");
    private final License license;
    private final List<ValidatorPlugin> plugins = new ArrayList<>();

    /**
     * publicKeyHex is ignored in this stub, unlike Padlock's Validator, which uses the public key
     * to verify the licence's signature.
     */
    public Validator(License license, String publicKeyHex) {
        this.license = license;
    }

    public void addPlugin(ValidatorPlugin plugin) {
        plugins.add(plugin);
    }

    /**
     * Always throws: the signature test fails for every licence.
     */
    public void validate() throws ValidatorException {
        final List<TestResult> results = new ArrayList<>();
        results.add(new TestResult(SIGNATURE, false));
        final ValidationParameters parameters = new ValidationParameters();
        for (ValidatorPlugin plugin : plugins)
            results.add(plugin.validate(license, parameters));

        final LicenseState state = new LicenseState(results);
        final StringBuilder message = new StringBuilder("License is not valid. Failed tests:");
        for (TestResult result : state.getFailedTests())
            message.append(' ').append(result.getTest().getName()).append(';');
        throw new ValidatorException(message.toString(), state);
    }
}
