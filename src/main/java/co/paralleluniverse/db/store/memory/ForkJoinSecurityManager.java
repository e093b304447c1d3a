/*
 * Wraps an existing security manager so that threads running as ForkJoinWorkerThread are refused
 * file, socket, network, process-exec, native-linking, factory, printing and AWT event-queue
 * operations. Each overridden check first runs the fork-join test for its category, throwing
 * AccessControlException, and then hands the same request to the parent manager if there is one.
 * Checks outside those categories are delegated to the parent without any thread test. install()
 * chains a new instance in front of whatever manager is currently set, and does nothing if that
 * manager is already one of these.
 */
package co.paralleluniverse.db.store.memory;

import java.io.FileDescriptor;
import java.io.FilePermission;
import java.net.InetAddress;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.security.AccessControlException;
import java.security.Permission;
import java.util.concurrent.ForkJoinWorkerThread;

/**
 * A {@link SecurityManager} that does not allow threads running in a {@link java.util.concurrent.ForkJoinPool}
 * to perform blocking I/O, network and some other operations.
 * <p/>
 * {@link #install()} installs an instance of this class as the system's security manager.
 */
public final class ForkJoinSecurityManager extends SecurityManager {
    /**
     * Installs an instance of this class as the system's security manager.
     */
    public static void install() {
        // The current system manager becomes the parent, so its rules still apply after this one
        // is installed.
        final SecurityManager parent = System.getSecurityManager();
        // Makes repeated install() calls harmless: without this test each call would stack another
        // wrapper whose parent is the previous wrapper.
        if (parent instanceof ForkJoinSecurityManager)
            return;
        // System.setSecurityManager itself asks the current manager for permission, so this can
        // throw SecurityException if that manager refuses the replacement.
        System.setSecurityManager(new ForkJoinSecurityManager(parent));
    }
    /**
     * May be null when no manager was set; every delegating override tests for null, so with no
     * parent only this class's fork-join restrictions can fail a check.
     */
    private final SecurityManager parent;

    /**
     * Creates a new instance of this class, with the given security manager as its parent.
     * Requests not disallowed by this class (if it's within an FJ pool), will be delegated to the parent.
     *
     * @param parent The parent security manager.
     */
    public ForkJoinSecurityManager(SecurityManager parent) {
        this.parent = parent;
    }

    /**
     * The test is on the thread's runtime type, so any subclass of ForkJoinWorkerThread is refused
     * while every other thread passes through this method without effect.
     */
    private void notAllowedInForkJoinThread() throws AccessControlException {
        if (Thread.currentThread() instanceof ForkJoinWorkerThread)
            throw new AccessControlException("This operation is not allowed within a ForkJoinPool");
    }

    @Override
    public void checkPermission(Permission perm) {
        // Only these three Permission types are screened here; any other type, such as
        // RuntimePermission, goes straight to the parent. For example a FilePermission check on a
        // fork-join worker throws before the parent is consulted.
        if (perm instanceof FilePermission
                || perm instanceof NetPermission
                || perm instanceof SocketPermission)
            notAllowedInForkJoinThread();

        // The fork-join test runs first, so a worker thread is refused even when the parent would
        // have allowed the request.
        if (parent != null)
            parent.checkPermission(perm);
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
        // Unlike the one-argument form, this variant refuses every permission type on a fork-join
        // worker, not just file and network ones.
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkPermission(perm, context);
    }

    @Override
    public boolean getInCheck() {
        // With no parent, reports that no check is in progress.
        if (parent != null)
            return parent.getInCheck();
        return false;
    }

    @Override
    public Object getSecurityContext() {
        if (parent != null)
            return parent.getSecurityContext();
        return null;
    }

    @Override
    public ThreadGroup getThreadGroup() {
        if (parent != null)
            return parent.getThreadGroup();
        // Without a parent, the base class answer is used instead of null.
        return super.getThreadGroup();
    }

    @Override
    public void checkLink(String lib) {
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkLink(lib);
    }

    @Override
    public void checkRead(FileDescriptor fd) {
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkRead(fd);
    }

    @Override
    public void checkWrite(FileDescriptor fd) {
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkWrite(fd);
    }

    @Override
    public void checkRead(String file) {
        // Reads of paths ending in ".class" are exempt, so a worker may read "Foo.class" but is
        // refused "data.txt". A null file name throws NullPointerException from endsWith before
        // either check runs.
        if (!file.endsWith(".class"))
            notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkRead(file);
    }

    @Override
    public void checkRead(String file, Object context) {
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkRead(file, context);
    }

    @Override
    public void checkWrite(String file) {
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkWrite(file);
    }

    @Override
    public void checkDelete(String file) {
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkDelete(file);
    }

    @Override
    public void checkConnect(String host, int port) {
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkConnect(host, port);
    }

    @Override
    public void checkConnect(String host, int port, Object context) {
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkConnect(host, port, context);
    }

    @Override
    public void checkListen(int port) {
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkListen(port);
    }

    @Override
    public void checkAccept(String host, int port) {
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkAccept(host, port);
    }

    @Override
    public void checkMulticast(InetAddress maddr) {
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkMulticast(maddr);
    }

    @Override
    public void checkMulticast(InetAddress maddr, byte ttl) {
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkMulticast(maddr, ttl);
    }

    @Override
    public void checkSetFactory() {
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkSetFactory();
    }

    @Override
    public void checkPrintJobAccess() {
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkPrintJobAccess();
    }

    @Override
    public void checkAwtEventQueueAccess() {
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkAwtEventQueueAccess();
    }

    /**
     * Class loader creation, like the thread, exit, property, package and member checks that
     * follow, has no fork-join test and only delegates.
     */
    @Override
    public void checkCreateClassLoader() {
        if (parent != null)
            parent.checkCreateClassLoader();
    }

    @Override
    public void checkAccess(Thread t) {
        if (parent != null)
            parent.checkAccess(t);
    }

    @Override
    public void checkAccess(ThreadGroup g) {
        if (parent != null)
            parent.checkAccess(g);
    }

    @Override
    public void checkExit(int status) {
        if (parent != null)
            parent.checkExit(status);
    }

    @Override
    public void checkExec(String cmd) {
        notAllowedInForkJoinThread();

        if (parent != null)
            parent.checkExec(cmd);
    }

    @Override
    public void checkPropertiesAccess() {
        if (parent != null)
            parent.checkPropertiesAccess();
    }

    @Override
    public void checkPropertyAccess(String key) {
        if (parent != null)
            parent.checkPropertyAccess(key);
    }

    @Override
    public boolean checkTopLevelWindow(Object window) {
        if (parent != null)
            return parent.checkTopLevelWindow(window);
        // With no parent, top-level windows are permitted.
        return true;
    }

    @Override
    public void checkSystemClipboardAccess() {
        if (parent != null)
            parent.checkSystemClipboardAccess();
    }

    @Override
    public void checkPackageAccess(String pkg) {
        if (parent != null)
            parent.checkPackageAccess(pkg);
    }

    @Override
    public void checkPackageDefinition(String pkg) {
        if (parent != null)
            parent.checkPackageDefinition(pkg);
    }

    @Override
    public void checkMemberAccess(Class<?> clazz, int which) {
        if (parent != null)
            parent.checkMemberAccess(clazz, which);
    }

    @Override
    public void checkSecurityAccess(String target) {
        super.checkSecurityAccess(target);
    }
}
