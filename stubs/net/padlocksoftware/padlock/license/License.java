// Replacement for the outside library class net.padlocksoftware.padlock.license.License: licence properties read by LicenseIO.
package net.padlocksoftware.padlock.license;

import java.util.Date;
import java.util.Properties;

public final class License {
    private final Properties properties;
    private final Date expirationDate;

    License(Properties properties, Date expirationDate) {
        this.properties = properties;
        this.expirationDate = expirationDate;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Null means the licence never expires.
     */
    public Date getExpirationDate() {
        return expirationDate;
    }
}
