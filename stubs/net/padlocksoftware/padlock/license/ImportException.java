// Replacement for the outside library class net.padlocksoftware.padlock.license.ImportException: a licence could not be read.
package net.padlocksoftware.padlock.license;

public class ImportException extends Exception {
    public ImportException(String message) {
        super(message);
    }
}
