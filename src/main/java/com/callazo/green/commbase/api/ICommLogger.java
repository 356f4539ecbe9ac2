/*
 * Logging callbacks whose default methods print to standard output, so an empty anonymous
 * implementation already works and implementers override only what they need. Lines take the form
 * "PREFIX - msg" or "PREFIX number - msg". The debug variants also print the throwable's stack
 * trace when one is given.
 */
package com.callazo.green.commbase.api;

public interface ICommLogger {

    default void close() {
        // do nothing
    }

    /**
     * Both log overloads return false after printing.
     */
    default boolean log(String msg) {
        println("LOG", msg);
        return false;
    }

    default boolean log(int level, String msg) {
        println("LOG", level, msg);
        return false;
    }

    default void logError(int msgNo, String msg) {
        println("ERROR", msgNo, msg);
    }

    default void logInfo(int msgNo, String msg) {
        println("INFO", msgNo, msg);
    }

    default void writeBACnetDebugError(String msg, Throwable t) {
        println("DEBUG (BACnet)",  msg, t);
    }

    default void writeCMnetDebugError(String msg, Throwable t) {
        println("DEBUG (CMnet)",  msg, t);
    }

    default void writeCcnDebugError(String msg, Throwable t) {
        println("DEBUG (CCN)",  msg, t);
    }

    default void fatalError(String msg) {
        println("FATAL", msg);
    }

    /**
     * Routes to logError with number 0, giving for example "timeout :: refused"; a null throwable
     * leaves the text after " :: " empty.
     */
    default void logFault(String msg, Throwable t) {
        logError(0, msg + " :: " + (t == null ? "" : t.getMessage()));
    }

    private void println(String prefix, String msg) {
        System.out.print(prefix); System.out.print(" - "); System.out.println(msg);
    }

    private void println(String prefix, String msg, Throwable t) {
        println(prefix, msg); if (t != null) t.printStackTrace(System.out);
    }

    private void println(String prefix, int msgNo, String msg) {
        System.out.print(prefix); System.out.print(' '); System.out.print(msgNo); System.out.print(" - "); System.out.println(msg);
    }
}
