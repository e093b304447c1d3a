// Replacement for the outside library class net.padlocksoftware.padlock.validator.ValidationParameters: parameters handed to plugins (none here).
package net.padlocksoftware.padlock.validator;

public final class ValidationParameters {
    ValidationParameters() {
    }
}
