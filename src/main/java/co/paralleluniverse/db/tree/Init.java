/*
 * Checks the product license once, in the static initializer that runs when the class is first
 * used. It loads the license from the file named by a system property or from a bundled resource,
 * validates it against the embedded public key with an extra core-count test, rejects an expired
 * license and reads an optional element limit. Any failure prints a message and exits the JVM with
 * status 1; otherwise warnings about assertions, a client VM and debug mode are printed. init only
 * triggers class loading, and getMaxElements exposes the limit, which is -1 when none is set.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Debug;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import net.padlocksoftware.padlock.license.ImportException;
import net.padlocksoftware.padlock.license.License;
import net.padlocksoftware.padlock.license.LicenseIO;
import net.padlocksoftware.padlock.license.LicenseState;
import net.padlocksoftware.padlock.license.LicenseTest;
import net.padlocksoftware.padlock.license.TestResult;
import net.padlocksoftware.padlock.validator.ValidationParameters;
import net.padlocksoftware.padlock.validator.Validator;
import net.padlocksoftware.padlock.validator.ValidatorException;
import net.padlocksoftware.padlock.validator.ValidatorPlugin;

public class Init {
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final License license;
    private static final int maxElements;
    /**
     * Test descriptor used for the results CoresPlugin returns.
     */
    private static final LicenseTest CORES = new LicenseTest("CORES", "Cores test", "cores test passed", "cores test failed");
    /**
     * Key handed to the validator to check the license signature.
     */
    private static final String publicKey = "308201b83082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a0381850002818100f83ccfe724d73ceca3704053284922e7e1f139aee8b9c7c8d2e92da32e5d0dea174b6f779590237034e9de3c22a3864b771803b121ee1e604998d792a0239f363a5337f76cfa42c291621f8ced8b66408750f4b1ccc331300af315f08aed1c26658639e80198f5c4f808ded0e0ae9082150ab21e9b6ef46f9d245ff7b85caea8";

    static {
        // Loading and checking sit in separate try blocks; either failure ends in initError, so
        // the final fields are only read by live code after successful checks.
        License _license = null;
        try {
            _license = loadLicense();
        } catch (Exception e) {
            initError(e);
        }
        license = _license;
        // Stays -1 unless checkLimit returns a value.
        int _maxElements = -1;
        try {
            checkLicense();
            checkExpiration();
            _maxElements = checkLimit();
        } catch (Exception e) {
            initError(e);
        }
        maxElements = _maxElements;
        // The warnings only print; none of them stops initialization.
        warnAssertionsEnabled();
        warnClientCompiler();
        warnDebugMode();
    }

    /**
     * Calling init makes the JVM load the class, which runs the static block exactly once.
     */
    public static void init() {
        if (initialized.compareAndSet(false, true)) {
        }
    }

    static int getMaxElements() {
        return maxElements;
    }

    private static License loadLicense() throws Exception {
        // Every "~" in the property value is replaced with the user's home directory before the
        // file is opened.
        String licenseFilename = System.getProperty("co.paralleluniverse.spacebase.license.file");
        final InputStream is;
        if (licenseFilename == null) {
            System.err.println("License file not set. Using spacebase-lite.lic. Set with -Dco.paralleluniverse.spacebase.license.file");
            is = ClassLoader.getSystemResourceAsStream("resources/spacebase-lite.lic");
            if (is == null)
                throw new Exception("Can't find spacebase-lite.lic");
        } else {
            licenseFilename = licenseFilename.replace("~", System.getProperty("user.home"));
            is = new FileInputStream(licenseFilename);
        }
        try {
            final License license = LicenseIO.importLicense(is);
            return license;
        } catch (IOException e) {
            // Both failures are rethrown as the same exception type, with a prefix added to the
            // message.
            throw new IOException("Could not open license file. " + e.getMessage());
        } catch (ImportException e) {
            throw new ImportException("Could not open license file. " + e.getMessage());
        }
    }

    private static void checkLicense() throws Exception {
        try {
            final Validator validator = new Validator(license, publicKey);
            validator.addPlugin(new CoresPlugin());
            validator.validate();
            // After successful validation the licensee, if present, is printed.
            if (license.getProperty("licensee") != null)
                System.err.println("SpaceBase licensed to: " + license.getProperty("licensee"));
        } catch (ValidatorException ex) {
            final LicenseState state = ex.getLicenseState();
            // Each failed test is listed with its description, then the validator's exception is
            // rethrown so the static block exits.
            System.out.println("Failed Tests:");
            for (TestResult result : state.getFailedTests())
                System.err.println("\t" + result.getTest().getName() + " - " + result.getResultDescription());

            throw ex;
        }
    }

    private static void checkExpiration() {
        // A license without an expiration date never expires.
        final Date expiration = license.getExpirationDate();
        if (expiration != null) {
            System.err.println("SpaceBase license expiration date: " + expiration);
            final Date now = new Date();
            if (now.after(expiration))
                throw new RuntimeException("License has expired");
        }
    }

    private static int checkLimit() {
        final String tmp = license.getProperty("max-elements");
        // A missing property gives -1; a non-numeric value throws NumberFormatException, which the
        // static block turns into an exit. "1000" prints the limit and returns 1000; "0" returns 0
        // without printing.
        final int num = tmp != null ? Integer.parseInt(tmp) : -1;
        if (num > 0)
            System.err.println("SpaceBase maximum elements allowed: " + num);
        return num;
    }

    private static void initError(Throwable t) {
        System.err.println("Error initializing SpaceBase (" + t.getClass().getName() + "): " + t.getMessage());
        System.err.println("Shutting JVM down");
        // Any initialization failure terminates the whole JVM with status 1.
        System.exit(1);
    }

    private static void warnAssertionsEnabled() {
        if (Debug.isAssertionsEnabled())
            System.err.println("SPACEBASE WARNING: SpaceBase assertions are enabled. This may harm performance.");
    }

    private static void warnClientCompiler() {
        final String vm = System.getProperty("java.vm.name");
        // Warns only when the VM name contains both "HotSpot" and "Client".
        if (vm != null)
            if (vm.contains("HotSpot") && vm.contains("Client"))
                System.err.println("SPACEBASE WARNING: You are using the HotSpot client VM to run SpaceBase. This is not recommended as it harms performance. Please use the server VM.");
    }

    private static void warnDebugMode() {
        if (Debug.isDebug()) {
            final String fileName = Debug.getDumpFile();
            // In debug mode, a null or blank dump-file name triggers a warning; otherwise debug
            // mode is announced.
            if (fileName == null || fileName.trim().equals(""))
                System.err.println("SPACEBASE WARNING: running in debug mode but no error log dump file is specified.");
            else
                System.err.println("SPACEBASE RUNNING IN DEBUG MODE");
        }
    }

    /**
     * Only static members; no instances.
     */
    private Init() {
    }

    private static final class CoresPlugin implements ValidatorPlugin {
        private static final String NAME = "Padlock Cores Plugin";
        private static final String DESCRIPTION = "Validates number of cores in license.";

        @Override
        public TestResult validate(License license, ValidationParameters validationParameters) {
            try {
                boolean passed = true;
                // Passes when the property is absent or not positive; fails when the licensed
                // count is below the available processors. For example, cores=4 on 8 processors
                // fails and cores=8 passes. A parse error also yields a failed result.
                if (license.getProperty("cores") != null) {
                    int coresLicensed = Integer.parseInt(license.getProperty("cores"));
                    if (coresLicensed > 0 && coresLicensed < Runtime.getRuntime().availableProcessors()) {
                        System.err.println("Cores licensed: " + coresLicensed + " cores available: " + Runtime.getRuntime().availableProcessors());
                        passed = false;
                    }

                }
                return new TestResult(CORES, passed);
            } catch (Exception e) {
                return new TestResult(CORES, false);
            }
        }

        @Override
        public String getName() {
            return NAME;
        }

        @Override
        public String getDescription() {
            return DESCRIPTION;
        }

    }

}
