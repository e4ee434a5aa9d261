/*
 * Runs the OpenCard terminal driver in this JVM, together with the authentication manager from
 * Host and a device server on port 7014. start installs the built native library and writes
 * display files linking X displays 77 and 78 to pseudo-token sessions. It also registers a
 * listener that logs in and out events by terminal name, then creates the terminals. Display 77
 * exists at creation, and 78 is added through CREATE_SESSION on the advisory port 7013. The tests
 * share the static registry, the event list and display 78.
 */
package com.sun.opencard.terminal.sunray;

import static org.junit.Assert.*;

import auth.Host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Vector;

import opencard.core.terminal.CTListener;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.util.HexString;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The driver as an OpenCard host runs it, with the device and authentication-manager stand-ins. */
public class SunRayDriverTest {
    private static Host host;
    private static CardTerminalRegistry registry = new CardTerminalRegistry();
    private static Vector events = new Vector();

    private static void lay(String path, String line) throws Exception {
	new File(path).getParentFile().mkdirs();
	Files.write(new File(path).toPath(), (line + "\n").getBytes());
    }

    @BeforeClass
    public static void start() throws Exception {
	new File("/opt/SUNWut/lib").mkdirs();
	Files.copy(new File("target/native/libsrcom.so").toPath(),
	    new File("/opt/SUNWut/lib/libsrcom.so.2").toPath(), StandardCopyOption.REPLACE_EXISTING);
	lay("/var/opt/SUNWut/displays/77", "SESSION=localhost:7007:pseudo.ocf77");
	host = new Host("module.1 = auth.module.StartSession.StartSession -a pseudo\n");
	registry.addCTListener(new CTListener() {
	    public void cardInserted(CardTerminal t, int slot) { events.add("in " + t.getName()); }
	    public void cardRemoved(CardTerminal t, int slot) { events.add("out " + t.getName()); }
	});
	new SunRayCardTerminalFactory().createCardTerminals(registry, new String[0]);
	lay("/var/opt/SUNWut/displays/78", "SESSION=localhost:7007:pseudo.ocf78");
	// uid 1234 is the user that terminalRules expects isClientAuthorized to accept.
	lay("/tmp/SUNWut/session_proc/78", "pid=1\n\nuid=1234");	// a blank line before the key
	command("CREATE_SESSION :78");
	Thread.sleep(500);	// the terminals join their sessions
    }

    @AfterClass
    public static void stop() throws Exception {
	host.stop();
	new File("/var/opt/SUNWut/displays/77").delete();
	new File("/var/opt/SUNWut/displays/78").delete();
    }

    private static SunRayCardTerminal terminal(String name) {
	for (Enumeration e = registry.getCardTerminals(); e.hasMoreElements(); ) {
	    CardTerminal t = (CardTerminal) e.nextElement();
	    if (t.getName().equals(name)) {
		return (SunRayCardTerminal) t;
	    }
	}
	return null;
    }

    private static void device(String line) throws Exception {
	Host.Line l = new Host.Line(7014);
	assertEquals("OK", l.ask(line));
	l.s.close();	// the device serves one control connection at a time
    }

    /** One command on the advisory port; the answer lines after the greeting. */
    private static String command(String line) throws Exception {
	Host.Line l = null;
	String hello = null;
	// Retries the connection up to about 50 times, 100 ms apart, and rethrows after that.
	for (int i = 0; hello == null; i++) {
	    try {
		l = new Host.Line(7013);
		hello = l.in.readLine();
	    } catch (java.io.IOException e) {
		if (i > 50) {
		    throw e;
		}
		Thread.sleep(100);	// the port is opened anew for each connection
	    }
	}
	assertTrue(hello.startsWith("OK/SunRayCardTerminalDriver Event Consumer"));
	l.out.println(line);
	StringBuffer sb = new StringBuffer();
	// Reads until the driver closes the connection and joins the lines with |, so a non-empty
	// result ends in |.
	for (String r = l.in.readLine(); r != null; r = l.in.readLine()) {
	    sb.append(r).append('|');
	}
	return sb.toString();
    }

    private static void await(String event) throws Exception {
	// Waits up to 5 seconds for the listener to record the event; on failure the message lists
	// every event seen.
	for (int i = 0; i < 50 && !events.contains(event); i++) {
	    Thread.sleep(100);
	}
	assertTrue(events.toString(), events.contains(event));
    }

    private static String apdu(SunRayCardTerminal t, int slot) throws Exception {
	// Sends the four command bytes 00A40400 to the slot and returns the response bytes as hex.
	return HexString.hexify(t.sendAPDU(slot, new CommandAPDU(HexString.parseHexString("00A40400")), -1).getBytes());
    }

    @Test
    public void readerFollowsTheSession() throws Exception {
	SunRayCardTerminal t = terminal("SunRayDTU|:77");
	assertNotNull(t);
	// The test attaches the terminal ID and IP at the device and inserts the pseudo token so that
	// display 77's session connects. It then puts a card with ATR 3B0214 in the reader.
	device("attach IEEE802.ocf77 127.0.0.77");
	Host.Line terminal = new Host.Line(7009);
	terminal.out.println(Host.insert("pseudo", "ocf77", "127.0.0.77"));
	device("insert IEEE802.ocf77 3B0214");
	await("in SunRayDTU|:77");
	assertEquals("3B0214", HexString.hexify(t.getCardID(0).getATR()));
	assertEquals("00A404009000", apdu(t, 0));

	terminal.out.println("infoReq event=remove type=pseudo id=ocf77");
	await("out SunRayDTU|:77");
	assertFalse(t.isCardPresent());

	// A die for the session should remove the terminal from the registry within about 5 seconds.
	new Host.Line(7007).out.println("die localhost:7007:pseudo.ocf77");
	for (int i = 0; i < 50 && terminal("SunRayDTU|:77") != null; i++) {
	    Thread.sleep(100);
	}
	assertNull(terminal("SunRayDTU|:77"));
    }

    @Test
    public void commandPort() throws Exception {
	// One command takes several displays. :78 is accepted, foo is not a display, and :79 is
	// refused because no display file was written for it. The words from # on are ignored.
	assertEquals("OK/CREATE_SESSION: [78]|ERR/Invalid X Display: [foo]|"
	    + "ERR/Not Sun Ray X Display: [:79]|OK/CREATE_SESSION/DONE|",
	    command("CREATE_SESSION :78 foo :79 # :80"));
	assertNotNull(terminal("SunRayDTU|:78"));
	// Command names match regardless of case, and with no valid display the command ends in an ERR
	// line.
	assertEquals("ERR/Invalid X Display: [x]|ERR/No valid Sun Ray X displays specified/DONE|",
	    command("destroy_session x"));
	assertEquals("ERR/No Command Seen/DONE|", command(""));
	assertEquals("There is no help for the weary|OK/HELP/DONE|", command("HELP"));
	assertEquals("ERR/Unrecognized Command/DONE|", command("START"));
    }

    @Test
    public void terminalRules() throws Exception {
	// Keeps the digits after an optional colon and drops a screen suffix. A name without digits,
	// or null, gives null.
	assertEquals("3", SunRayCardTerminalFactory.getXdisplayNumber(":3"));
	assertEquals("12", SunRayCardTerminalFactory.getXdisplayNumber(":12.0"));
	assertEquals("4", SunRayCardTerminalFactory.getXdisplayNumber("4.1"));
	assertNull(SunRayCardTerminalFactory.getXdisplayNumber("host"));
	assertNull(SunRayCardTerminalFactory.getXdisplayNumber(null));

	SunRayCardTerminal t = terminal("SunRayDTU|:78");
	// uid 0 and the uid from the session_proc file are allowed; 999 is not.
	assertTrue(t.isClientAuthorized(0));
	assertTrue(t.isClientAuthorized(1234));
	assertFalse(t.isClientAuthorized(999));

	// Repeated inserts and removes yield only one in, followed directly by one out.
	t.cardInserted(0);
	t.cardInserted(0);
	t.cardRemoved(0);
	t.cardRemoved(0);
	assertEquals(1, events.indexOf("out SunRayDTU|:78") - events.indexOf("in SunRayDTU|:78"));
	assertEquals(events.lastIndexOf("out SunRayDTU|:78"), events.indexOf("out SunRayDTU|:78"));

	try {
	    apdu(t, 1);
	    fail("bad slot");
	} catch (CardTerminalException e) {
	    assertEquals("invalid slot: [1]", e.getMessage());
	}
	// Slot 0 passes the slot check but fails because the reader is not allocated.
	try {
	    apdu(t, 0);
	    fail("unallocated reader");
	} catch (CardTerminalException e) {
	    assertEquals("reader not allocated", e.getMessage());
	}
    }
}
