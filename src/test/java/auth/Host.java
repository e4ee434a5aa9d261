/*
 * Starts auth.utauthd.AuthManager in a child JVM with the given configuration text, written to a
 * temporary file, and offers line-based socket helpers for its ports.
 */
package auth;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/** Runs the authentication-manager stand-in as a user would, and talks to its ports. */
public class Host {
    private Process process;

    public Host(String conf) throws Exception {
	try {
	    // A ConnectException means the port is free, which a start needs; any other failure
	    // propagates.
	    new Socket("localhost", 7009).close();
	    throw new IllegalStateException("another host is on port 7009");
	} catch (java.net.ConnectException e) {
	}
	File f = File.createTempFile("utauthd", ".conf");
	f.deleteOnExit();
	FileWriter w = new FileWriter(f);
	w.write(conf);
	w.close();
	process = new ProcessBuilder(new String[] {"java", "-cp", System.getProperty("java.class.path"),
	    "auth.utauthd.AuthManager", f.getPath()}).inheritIO().start();
	// Polls for about 10 seconds, 100 ms apart, until the manager accepts on 7009.
	for (int i = 0; i < 100; i++) {
	    try {
		new Socket("localhost", 7009).close();
		return;
	    } catch (Exception e) {
		Thread.sleep(100);
	    }
	}
	throw new IllegalStateException("stand-in did not start");
    }

    public void stop() throws Exception {
	process.destroy();
	process.waitFor();
    }

    /** A line connection to one of the ports. */
    public static class Line {
	public Socket s;
	public BufferedReader in;
	public PrintWriter out;

	public Line(int port) throws Exception {
	    s = new Socket("localhost", port);
	    // Reads time out after 5 seconds with SocketTimeoutException rather than hanging a test.
	    s.setSoTimeout(5000);
	    in = new BufferedReader(new InputStreamReader(s.getInputStream()));
	    out = new PrintWriter(s.getOutputStream(), true);
	}

	public String ask(String line) throws Exception {
	    out.println(line);
	    return in.readLine();
	}
    }

    public static Line join(String sessionID) throws Exception {
	Line l = new Line(7007);
	// The manager echoes a join with an OK/ prefix; any other answer means the join failed.
	if (!l.ask("join " + sessionID).equals("OK/join " + sessionID)) {
	    throw new IllegalStateException("join refused");
	}
	return l;
    }

    public static String insert(String type, String id, String ip) {
	// The terminal ID is always IEEE802. followed by the token id.
	return "infoReq event=insert type=" + type + " id=" + id + " cause=insert terminalIPA=" + ip
	    + " terminalID=IEEE802." + id;
    }
}
