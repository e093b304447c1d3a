/*
 * Runs Example in a separate JVM from the running java.home, using the same classpath minus its
 * test-classes entries, and checks the exit code and the merged output.
 */
package co.paralleluniverse.spacebase.examples;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The example run as a user runs it, with the main classes and dependencies only: it stops at the
 * licence check.
 */
public class ExampleTest {
    @Test
    public void stopsAtTheLicenceCheck() throws Exception {
        final StringBuilder cp = new StringBuilder();
        // Dropping the test-classes entries leaves the main classes and dependencies, as a user
        // would have them.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.endsWith("test-classes"))
                cp.append(entry).append(File.pathSeparator);
        }
        final Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", cp.toString(), Example.class.getName()).redirectErrorStream(true).start();
        final InputStream in = p.getInputStream();
        // The \A delimiter makes next() return the whole output as one token; reading it all
        // before waitFor keeps the child from blocking on a full pipe.
        final String out = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // The output doubles as the failure message, so a failing run shows what the child
        // printed.
        assertEquals(out, 1, p.waitFor());
        assertTrue(out, out.contains("Error initializing SpaceBase"));
        assertFalse(out, out.contains("found"));
    }
}
