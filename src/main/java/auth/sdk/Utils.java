/*
 * Finds a service's port by scanning the services file line by line; read or parse failures are
 * logged as configuration errors and give -1.
 */
package auth.sdk;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class Utils {
    private static final String servicesFile = "/etc/services";

    /**
     * Looks a service up in /etc/services.
     * @return its port number, or -1 when it is not there
     */
    public static int getPortForService(String service, String protocol) {
	try {
	    BufferedReader in = new BufferedReader(new FileReader(servicesFile));
	    try {
		String line;
		while ((line = in.readLine()) != null) {
		    // Cut the comment first so words after '#' are never taken as fields.
		    int hash = line.indexOf('#');
		    if (hash >= 0) {
			line = line.substring(0, hash);
		    }
		    StringTokenizer st = new StringTokenizer(line);
		    // Only the first name is matched, so aliases after the port never match.
		    if (st.countTokens() < 2 || !st.nextToken().equals(service)) {
			continue;
		    }
		    String portProto = st.nextToken();
		    int slash = portProto.indexOf('/');
		    // slash > 0 needs a port before '/'; "80/tcp" asked for "tcp" gives 80.
		    if (slash > 0 && portProto.substring(slash + 1).equals(protocol)) {
			return Integer.parseInt(portProto.substring(0, slash));
		    }
		}
	    } finally {
		in.close();
	    }
	} catch (IOException e) {
	    Log.configError("cannot read " + servicesFile + ": " + e);
	} catch (NumberFormatException e) {
	    // A non-numeric port ends the whole search, and later lines are not tried.
	    Log.configError("bad port for " + service + " in " + servicesFile);
	}
	return -1;
    }
}
