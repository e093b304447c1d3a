package co.paralleluniverse.spacebase;

import co.paralleluniverse.common.util.Debug;
import co.paralleluniverse.db.tree.AbstractDBase;
import co.paralleluniverse.db.tree.DBaseImpl;
import co.paralleluniverse.db.tree.TreeVisitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Pretty printing, the tree walk, and debug mode (in a child JVM, since Debug reads its switch
 * once).
 */
public class DiagnosticsTest {
    /**
     * Fills a 2-dimensional tree of node width 8 with n boxes from a fixed seed, waiting for each
     * insert.
     */
    private static SpaceBase<Integer> filled(int n) throws InterruptedException {
        final SpaceBase<Integer> sb = Spaces.builder(false, 2).setNodeWidth(8).build(Spaces.name());
        final Random rnd = new Random(5);
        for (int i = 0; i < n; i++) {
            sb.insert(i, Spaces.box(rnd, 2, 5));
            sb.joinAllPendingOperations();
        }
        return sb;
    }

    @Test
    public void prettyPrintAndVisitTreeSeeEveryElement() throws Exception {
        final SpaceBase<Integer> sb = filled(200);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ((DBaseImpl<?, ?>) sb).prettyPrint(new PrintStream(bytes, true));
        final String printed = bytes.toString();
        // The trailing space keeps element 1 from matching "data: 10" or "data: 100".
        for (int i = 0; i < 200; i++)
            assertTrue("" + i, printed.contains("data: " + i + " "));

        final Set<Integer> elements = new HashSet<Integer>();
        // Single-slot array, so the anonymous visitor can count nodes.
        final int[] nodes = new int[1];
        ((AbstractDBase<?, Integer>) sb).getTree().visitTree(new TreeVisitor<Integer>() {
            @Override
            public synchronized void visitNode(Object info, int level) {
                nodes[0]++;
            }

            @Override
            public void visitChild(Object info, int level) {
            }

            @Override
            public synchronized void visitElement(Object info, int level, Integer element) {
                // add returns false for an element visited twice.
                assertTrue(elements.add(element));
            }
        }).join();
        assertEquals(200, elements.size());
        // 200 elements in nodes of width 8 cannot fit in one node.
        assertTrue(nodes[0] > 1);
        sb.shutdown();
    }

    /**
     * Run in debug mode: builds, answers a query, then exits through Debug.exit, which dumps the
     * flight recorder to the named file.
     */
    public static void main(String[] args) throws Exception {
        final SpaceBase<Integer> sb = filled(200);
        final Set<Integer> all = Spaces.query(sb, SpatialQueries.ALL_QUERY);
        System.out.println("debug=" + Debug.isDebug() + " found=" + all.size());
        Debug.exit(0);
    }

    @Test
    public void debugModeRecordsAndDumps() throws Exception {
        final File dump = File.createTempFile("flight", ".log");
        // Deleting first leaves only the path, so a non-empty file afterwards was written by the
        // child.
        dump.delete();
        // Debug reads its switch once per JVM, so debug mode runs main above in a child JVM with
        // the same class path.
        final Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dco.paralleluniverse.debugMode=true", "-Dco.paralleluniverse.flightRecorderDumpFile=" + dump.getPath(),
                "-cp", System.getProperty("java.class.path"), DiagnosticsTest.class.getName()).redirectErrorStream(true).start();
        final InputStream in = p.getInputStream();
        // The \A delimiter reads the whole output as one token. Reading it before waitFor keeps
        // the child from blocking on a full pipe.
        final String out = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("debug=true found=200"));
        assertTrue(dump.length() > 0);
        dump.delete();
    }
}
