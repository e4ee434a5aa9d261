/*
 * An AccessControl that gives fixed answers: no group manager, port 7009, session host
 * localhost:7007, a start command of start- plus the type, and names unchanged. It appends each
 * cleanup, redirect, send, connect and disconnect to calls in order. send records only the command
 * and its access attribute.
 */
package auth;

import auth.sdk.AccessControl;

import java.util.Hashtable;
import java.util.Vector;

/** Records what a module asks of its host, for the rule tests. */
public class RecordingAccess implements AccessControl {
    public Vector calls = new Vector();

    public boolean isGroupManagerEnabled() { return false; }
    public Integer getAuthPort() { return new Integer(7009); }
    public void cleanUpOnRedirect() { calls.add("cleanUp"); }
    public void redirect(Hashtable m, boolean trusted) { calls.add("redirect " + trusted + " " + m); }
    public String mapModuleToGlobalName(String name) { return name; }
    public String getDefaultSessionHost() { return "localhost"; }
    public int getDefaultSessionPort() { return 7007; }
    public String getServiceStartCommand(String type) { return "start-" + type; }
    public void send(String command, Hashtable attrs) { calls.add(command + " " + attrs.get("access")); }
    public boolean connect(String reason) { calls.add("connect"); return true; }
    public void disconnect(String reason) { calls.add("disconnect"); }

    public static Hashtable event(String spec) {
	Hashtable h = new Hashtable();
	String[] kv = spec.split(" ");
	for (int i = 0; i < kv.length; i++) {
	    int eq = kv[i].indexOf('=');
	    // Each token must contain =, or substring throws. Values cannot hold spaces, since the
	    // spec is split on them.
	    h.put(kv[i].substring(0, eq), kv[i].substring(eq + 1));
	}
	return h;
    }
}
