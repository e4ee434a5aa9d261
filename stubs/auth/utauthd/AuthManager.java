/*
 * STAND-IN for the product's authentication manager and session manager
 * (a server that commands the terminals; not rebuilt here).  It hosts the
 * auth modules and serves three loopback ports:
 *   authPort (7009)      terminals, one auth.protocol message a line;
 *   sessionPort (7007)   "join <sessionID>", "die <sessionID>"; members get
 *                        "connect <ip>", "disconnect" and "die";
 *   utauthd-cb (7011)    a terminal IP in, its terminal ID out ("" if unknown).
 * Usage: AuthManager <configuration file>   (sample: stubs/utauthd.conf)
 */
package auth.utauthd;

import auth.protocol.AuthReader;
import auth.protocol.AuthWriter;
import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.sdk.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AuthManager {
    private static Vector modules = new Vector();
    /* session ID -> Vector of member PrintWriters */
    private static Hashtable sessions = new Hashtable();
    /* terminal IP -> terminal ID, for the callback port */
    private static Hashtable terminalIDs = new Hashtable();

    public static void main(String[] args) throws Exception {
	if (args.length != 1) {
	    System.err.println("usage: AuthManager <configuration file>");
	    System.exit(1);
	}
	Configuration.load(args[0]);
	for (int i = 1; Configuration.get("module." + i, "").length() > 0; i++) {
	    String line = Configuration.get("module." + i, "");
	    int sp = line.indexOf(' ');
	    String cls = (sp < 0) ? line : line.substring(0, sp);
	    String opts = (sp < 0) ? "" : line.substring(sp + 1).trim();
	    String name = cls.substring(cls.lastIndexOf('.') + 1) + ":" + i;
	    modules.addElement(Class.forName(cls)
		.getMethod("getAuthenticationObject", new Class[] {String.class, String.class})
		.invoke(null, new Object[] {name, opts}));
	    Log.notice("loaded module " + name + " [" + opts + "]");
	}
	int cbPort = Configuration.getInt("callbackPort", Utils.getPortForService("utauthd-cb", "tcp"));
	listen(Configuration.getInt("sessionPort", 7007), 's');
	if (cbPort < 0) {
	    Log.configError("no utauthd-cb/tcp in /etc/services: callback port not served");
	} else {
	    listen(cbPort, 'c');
	}
	listen(Configuration.getInt("authPort", 7009), 't');
	Log.notice("AuthManager ready");
    }

    private static void listen(int port, final char kind) throws IOException {
	final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName(null));
	Thread t = new Thread() {
	    public void run() {
		while (true) {
		    try {
			final Socket s = ss.accept();
			new Thread() {
			    public void run() {
				serve(s, kind);
			    }
			}.start();
		    } catch (IOException e) {
			Log.unexpectedError("accept: " + e);
		    }
		}
	    }
	};
	t.start();
    }

    private static void serve(Socket s, char kind) {
	try {
	    if (kind == 't') {
		new Terminal(s).run();
		return;
	    }
	    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
	    PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "8859_1"), true);
	    String line;
	    while ((line = in.readLine()) != null) {
		line = line.trim();
		if (kind == 'c') {
		    String id = (String) terminalIDs.get(line);
		    out.println(id == null ? "" : id);
		} else if (line.startsWith("join ")) {
		    String id = line.substring(5).trim();
		    out.println("OK/join " + id);
		    members(id).addElement(out);
		} else if (line.startsWith("die ")) {
		    String id = line.substring(4).trim();
		    tell(id, "die");
		    sessions.remove(id);
		}
	    }
	    s.close();
	} catch (IOException e) {
	    Log.debug("connection closed: " + e);
	}
    }

    private static synchronized Vector members(String sessionID) {
	Vector v = (Vector) sessions.get(sessionID);
	if (v == null) {
	    v = new Vector();
	    sessions.put(sessionID, v);
	}
	return v;
    }

    private static void tell(String sessionID, String line) {
	Log.notice("session " + sessionID + ": " + line);
	Vector v = members(sessionID);
	synchronized (v) {
	    for (Enumeration e = v.elements(); e.hasMoreElements(); ) {
		((PrintWriter) e.nextElement()).println(line);
	    }
	}
    }

    /**
     * One terminal connection, and the AccessControl handed to the modules for it.
     */
    static class Terminal implements AccessControl {
	private Socket s;
	private AuthWriter out;
	private AuthenticationClient client = null;
	private String terminalIPA;
	private String sessionID = null;

	Terminal(Socket s) throws IOException {
	    this.s = s;
	    out = new AuthWriter(s.getOutputStream());
	    terminalIPA = s.getInetAddress().getHostAddress();
	}

	void run() throws IOException {
	    AuthReader in;
	    try {
		in = new AuthReader(s.getInputStream());
	    } catch (Exception e) {
		throw new IOException(e.getMessage());
	    }
	    while (true) {
		Hashtable attrs = in.read();
		if (attrs == null) {
		    continue;	// an empty line, or a message the protocol refused
		}
		String command = (String) attrs.remove("_command");
		if (command == null) {
		    break;	// end of file
		}
		if (attrs.get("terminalIPA") != null) {
		    terminalIPA = (String) attrs.get("terminalIPA");
		    if (attrs.get("terminalID") != null) {
			terminalIDs.put(terminalIPA, attrs.get("terminalID"));
		    }
		}
		if (client == null) {
		    if (command.equals("infoReq") && "insert".equals(attrs.get("event"))) {
			offer(attrs);
		    }
		} else if (!client.message(command, attrs)) {
		    cleanUpOnRedirect();
		}
	    }
	    cleanUpOnRedirect();
	    s.close();
	}

	private void offer(Hashtable attrs) {
	    if (attrs.get("rawType") == null && attrs.get("type") != null) {
		attrs.put("rawType", attrs.get("type"));
	    }
	    if (attrs.get("rawId") == null && attrs.get("id") != null) {
		attrs.put("rawId", attrs.get("id"));
	    }
	    for (Enumeration e = modules.elements(); e.hasMoreElements(); ) {
		Authentication m = (Authentication) e.nextElement();
		AuthenticationClient c = m.isMyTokenType(attrs, this);
		if (c != null) {
		    Log.notice(m.getName() + " takes " + c.getGlobalName());
		    client = c;
		    if (!c.connReq(attrs)) {
			cleanUpOnRedirect();
		    }
		    return;
		}
	    }
	    Log.notice("no module takes " + attrs);
	}

	public boolean isGroupManagerEnabled() {
	    return Configuration.get("groupManager", "false").equals("true");
	}

	public Integer getAuthPort() {
	    return new Integer(Configuration.getInt("authPort", 7009));
	}

	public void cleanUpOnRedirect() {
	    if (client != null) {
		client.close();
		client = null;
	    }
	}

	public void redirect(Hashtable message, boolean trusted) {
	    Hashtable m = new Hashtable(message);
	    m.put("trusted", String.valueOf(trusted));
	    out.write("redirect", m);
	}

	public String mapModuleToGlobalName(String name) {
	    return name;
	}

	public String getDefaultSessionHost() {
	    return "localhost";
	}

	public int getDefaultSessionPort() {
	    return Configuration.getInt("sessionPort", 7007);
	}

	public String getServiceStartCommand(String sessionType) {
	    return Configuration.get("service." + sessionType, "");
	}

	public void send(String command, Hashtable attrs) {
	    out.write(command, attrs);
	}

	public boolean connect(String reason) {
	    sessionID = getDefaultSessionHost() + ":" + getDefaultSessionPort()
		+ ":" + client.getGlobalName();
	    boolean started;
	    synchronized (sessions) {
		started = sessions.containsKey(sessionID);
		members(sessionID);
	    }
	    if (!started) {
		String command = client.getServiceInitCommand();
		Log.notice("session " + sessionID + " started by " + client.getSessionManagerId()
		    + " with [" + command + "]");
		if (command != null && command.trim().length() > 0) {
		    try {
			Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", command},
			    new String[] {"SESSION=" + sessionID, "PATH=/usr/bin:/bin"});
		    } catch (IOException e) {
			Log.unexpectedError("cannot start session: " + e);
		    }
		}
	    }
	    tell(sessionID, "connect " + terminalIPA);
	    return true;
	}

	public void disconnect(String reason) {
	    if (sessionID != null) {
		tell(sessionID, "disconnect");
	    }
	}
    }
}
