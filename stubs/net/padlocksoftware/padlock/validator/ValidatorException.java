// Replacement for the outside library class net.padlocksoftware.padlock.validator.ValidatorException: a licence failed validation.
package net.padlocksoftware.padlock.validator;

import net.padlocksoftware.padlock.license.LicenseState;

public class ValidatorException extends Exception {
    private final LicenseState licenseState;

    ValidatorException(String message, LicenseState licenseState) {
        super(message);
        this.licenseState = licenseState;
    }

    public LicenseState getLicenseState() {
        return licenseState;
    }
}
