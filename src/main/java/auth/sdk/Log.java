package auth.sdk;

/**
 * Log writes one level-tagged line a message to standard error.
 * Debug lines are written only when debugging is switched on with
 * the system property <code>auth.debug=true</code>.
 */
public class Log {
    /**
     * Read once at class load, so setting auth.debug later has no effect; only "true", in any
     * case, turns debug on.
     */
    private static boolean debugging = Boolean.getBoolean("auth.debug");

    public static void debug(String msg) {
	if (debugging) {
	    log("debug", msg);
	}
    }

    public static void notice(String msg) {
	log("notice", msg);
    }

    public static void unexpectedError(String msg) {
	log("unexpectedError", msg);
    }

    public static void clientError(String msg) {
	log("clientError", msg);
    }

    public static void configError(String msg) {
	log("configError", msg);
    }

    private static void log(String level, String msg) {
	// Every level prints, except that debug lines need the flag above.
	System.err.println(level + ": " + msg);
    }
}
