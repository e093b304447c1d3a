// Replacement for the outside library interface net.padlocksoftware.padlock.validator.ValidatorPlugin: an extra licence check.
package net.padlocksoftware.padlock.validator;

import net.padlocksoftware.padlock.license.License;
import net.padlocksoftware.padlock.license.TestResult;

public interface ValidatorPlugin {
    TestResult validate(License license, ValidationParameters validationParameters);

    String getName();

    String getDescription();
}
