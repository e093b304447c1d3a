// Replacement for the outside library class net.padlocksoftware.padlock.license.LicenseIO: reads a licence as java.util.Properties text.
package net.padlocksoftware.padlock.license;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Properties;

public final class LicenseIO {
    /**
     * Key of the optional expiration date, written as yyyy-MM-dd (the licence expires at the start
     * of that day, UTC).
     */
    static final String EXPIRATION = "expiration";

    public static License importLicense(InputStream is) throws IOException, ImportException {
        final Properties properties = new Properties();
        try (InputStream in = is) {
            properties.load(in);
        } catch (IllegalArgumentException e) {
            throw new ImportException("Malformed license: " + e.getMessage());
        }
        if (properties.isEmpty())
            throw new ImportException("License is empty");

        final String expiration = properties.getProperty(EXPIRATION);
        Date expirationDate = null;
        if (expiration != null) {
            try {
                expirationDate = Date.from(LocalDate.parse(expiration.trim()).atStartOfDay(ZoneOffset.UTC).toInstant());
            } catch (DateTimeParseException e) {
                throw new ImportException("Malformed license expiration date: " + expiration);
            }
        }
        return new License(properties, expirationDate);
    }

    private LicenseIO() {
    }
}
