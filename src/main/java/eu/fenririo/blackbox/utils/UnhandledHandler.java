/*
 * Forwards a thread and its throwable to the handler currently set as the process-wide default
 * uncaught exception handler.
 */
package eu.fenririo.blackbox.utils;

public class UnhandledHandler {
    private static void handleUncaughtException(Thread thread, Throwable e) {
        Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        defaultExceptionHandler.uncaughtException(thread, e);
    }

    public static void RegisterThread() {
    }

}
