/*
 * STAND-IN: the configuration of the product's authentication manager,
 * which is not part of this program.  It is read from one plain file
 * (see stubs/utauthd.conf) by the stand-in host AuthManager.
 */
package auth.utauthd;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Configuration {
    private static Properties props = new Properties();

    public static void load(String path) throws IOException {
	FileInputStream in = new FileInputStream(path);
	try {
	    props.load(in);
	} finally {
	    in.close();
	}
    }

    public static String get(String key, String def) {
	return props.getProperty(key, def).trim();
    }

    public static int getInt(String key, int def) {
	return Integer.parseInt(get(key, String.valueOf(def)));
    }

    /**
     * The group manager's keep-alive interval (key gmKeepAlive).
     */
    public static long getGMKeepAliveInterval() {
	return getInt("gmKeepAlive", 20);
    }
}
