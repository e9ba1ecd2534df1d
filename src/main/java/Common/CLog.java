/*
 * Writes log messages to standard output and exception stack traces to standard error.
 */
package Common;

public class CLog {

    public static void log(String message) {
        System.out.println(message);
    }

    public static void passiveLog(String message) {
        System.out.println(message);
    }

    /**
     * passiveLog and log currently print the same way; this one prints the full trace.
     */
    public static void logStackTrace(Exception ex) {
        ex.printStackTrace();
    }
}
