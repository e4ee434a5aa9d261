/*
 * Drives the multihead tools against a live X display and the authentication manager that Host
 * starts with a card-taking StartSession module. Each test gets a temporary store with one 2x1
 * group named desk and points the fixed utadmin.conf at it. tearDown restores that file. A session
 * is chosen by a root-window property set with xprop, and cards move between terminals through
 * insert and remove events on port 7009. Private Swing fields are read by reflection, and modal
 * option panes are answered from a second thread.
 */
package admin.multihead.utmhconfig;

import static org.junit.Assert.*;

import auth.Host;
import auth.admin.Admin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The multihead tools under the X server of the test run, with the stand-in host. */
public class MultiheadTest {
    /**
     * setUp overwrites this system file; tearDown writes back the bytes saved in laid, or deletes
     * the file if it did not exist before.
     */
    private static final File conf = new File("/etc/opt/SUNWut/utadmin.conf");
    private ResourceBundle rb = ResourceBundle.getBundle("MHConfig");
    private Host host;
    private File store;
    private byte[] laid;

    @Before
    public void setUp() throws Exception {
	// Host refuses to start while port 7009 is taken, so tearDown must stop this manager before
	// the next test starts one.
	host = new Host("module.1 = auth.module.StartSession.StartSession -a card\n");
	store = File.createTempFile("utadmin", ".store");
	Files.write(store.toPath(), ("policy\tmultihead\ttrue\n"
	    + "group\tMULTIHEAD\tdesk\t0\tgeometry=2x1\tIEEE802.d1,IEEE802.d2\n").getBytes());
	conf.getParentFile().mkdirs();
	laid = conf.exists() ? Files.readAllBytes(conf.toPath()) : null;
	Files.write(conf.toPath(), ("store=" + store.getPath() + "\n").getBytes());
    }

    @After
    public void tearDown() throws Exception {
	host.stop();
	store.delete();
	if (laid != null) {
	    Files.write(conf.toPath(), laid);
	} else {
	    conf.delete();
	}
    }

    /**
     * waitFor makes sure the root-window property is set before the code under test reads it; this
     * needs xprop and a reachable X display.
     */
    private static void setSession(String id) throws Exception {
	new ProcessBuilder(new String[] {"xprop", "-root", "-f", "_SUN_SUNRAY_SESSION", "8s",
	    "-set", "_SUN_SUNRAY_SESSION", id}).start().waitFor();
    }

    /** The card of the session moves to a terminal: removed where it was, inserted there. */
    private Host.Line at = null;
    /**
     * at holds the connection of the terminal the card sits in, so the remove goes out on that
     * connection before a new one inserts the card. The first call only inserts. A repeat to the
     * same terminal yields a remove and a re-insert there.
     */
    private void hotDesk(String card, String terminal, String ip) throws Exception {
	if (at != null) {
	    Thread.sleep(200);	// the host takes each terminal connection on its own thread
	    at.out.println("infoReq event=remove type=card id=" + card);
	    Thread.sleep(200);
	}
	at = new Host.Line(7009);
	at.out.println("infoReq event=insert type=card id=" + card + " cause=insert terminalIPA=" + ip
	    + " terminalID=IEEE802." + terminal);
    }

    private static Object field(Object o, String name) throws Exception {
	Field f = o.getClass().getDeclaredField(name);
	f.setAccessible(true);
	return f.get(o);
    }

    private static JOptionPane pane(Container c) {
	Component[] k = c.getComponents();
	for (int i = 0; i < k.length; i++) {
	    if (k[i] instanceof JOptionPane) {
		return (JOptionPane) k[i];
	    }
	    if (k[i] instanceof Container && pane((Container) k[i]) != null) {
		return pane((Container) k[i]);
	    }
	}
	return null;
    }

    /** Clicks the button and answers the option pane it shows; returns the pane's message. */
    private static String clickAnswering(AbstractButton b, final int option) throws Exception {
	// A one-element array lets the thread hand back the message; it stays null if no pane shows
	// within about 10 seconds of polling.
	final String[] message = new String[1];
	Thread closer = new Thread() {
	    public void run() {
		for (int i = 0; i < 100 && message[0] == null; i++) {
		    Window[] w = Window.getWindows();
		    for (int j = 0; j < w.length; j++) {
			JOptionPane p = (w[j] instanceof JDialog && w[j].isShowing())
			    ? pane(((JDialog) w[j]).getContentPane()) : null;
			if (p != null) {
			    message[0] = String.valueOf(p.getMessage());
			    // Setting the value closes the pane's dialog with this option as its answer, so
			    // the blocked click can return.
			    p.setValue(new Integer(option));
			}
		    }
		    try {
			Thread.sleep(100);
		    } catch (InterruptedException e) {
		    }
		}
	    }
	};
	// Started first because doClick runs the button's listeners on this thread and can block in a
	// modal dialog until the pane is answered.
	closer.start();
	b.doClick();
	closer.join();
	return message[0];
    }

    @Test
    public void traceHotDeskPrintsEachTerminal() throws Exception {
	setSession("localhost:7007:card.t1");
	Process main = new ProcessBuilder(new String[] {"java", "-cp", System.getProperty("java.class.path"),
	    "admin.multihead.utmhconfig.TraceHotDesk", "t", "localhost:7007:card.t1"}).start();
	// As the assertions show, the plain tracer reports the repeated insert at terminal a, while
	// the debounced one (true) reports a only once.
	TraceHotDesk plain = new TraceHotDesk(rb, false);
	TraceHotDesk deBounced = new TraceHotDesk(rb, true);
	Thread.sleep(1500);	// the tool's JVM joins the session
	hotDesk("t1", "a", "127.0.0.41");
	hotDesk("t1", "a", "127.0.0.41");
	hotDesk("t1", "b", "127.0.0.42");
	assertEquals("IEEE802.a", plain.traceTerminalId());
	assertEquals("IEEE802.a", plain.traceTerminalId());
	assertEquals("IEEE802.b", plain.traceTerminalId());
	assertEquals("IEEE802.a", deBounced.traceTerminalId());
	assertEquals("IEEE802.b", deBounced.traceTerminalId());
	BufferedReader printed = new BufferedReader(new InputStreamReader(main.getInputStream()));
	String line;
	// If the tool exits before printing the last terminal, line ends as null and the assertion
	// below fails.
	while ((line = printed.readLine()) != null && !line.equals("-> IEEE802.b")) {
	}
	main.destroy();
	assertEquals("-> IEEE802.b", line);

	// a connect from an IP the callback port does not know yet: waits until interrupted
	ServerSocket session = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	final TraceHotDesk unknown = new TraceHotDesk(rb, false, "x", InetAddress.getLoopbackAddress(),
	    session.getLocalPort());
	new PrintStream(session.accept().getOutputStream(), true).println("connect 127.0.0.99");
	final Exception[] thrown = new Exception[1];
	Thread waiting = new Thread() {
	    public void run() {
		try {
		    unknown.traceTerminalId();
		} catch (Exception e) {
		    thrown[0] = e;
		}
	    }
	};
	// The thread is a daemon and is joined for at most 2 seconds, so a tracer that never returns
	// cannot hang the run.
	waiting.setDaemon(true);
	waiting.start();
	Thread.sleep(600);
	waiting.interrupt();
	waiting.join(2000);
	assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof InterruptedIOException);
	session.close();
    }

    /**
     * After a 2x1 query this moves card w1 to terminals a and then b, and waits up to 5 seconds
     * for finish to be enabled without clicking it. The caller must already have set the session
     * to card.w1.
     */
    private CreateConfig wizard(MultiheadConfig mc, String name, String a, String b) throws Exception {
	((AbstractButton) field(mc, "addGroupButton")).doClick();
	CreateConfig cc = (CreateConfig) field(mc, "createConfig");
	((JTextField) field(cc, "groupNameTextField")).setText(name);
	((JTextField) field(cc, "colsTextField")).setText("2");
	((JTextField) field(cc, "rowsTextField")).setText("1");
	((AbstractButton) field(cc, "queryOKButton")).doClick();
	Thread.sleep(300);
	hotDesk("w1", a, "127.0.0.51");
	hotDesk("w1", b, "127.0.0.52");
	AbstractButton finish = (AbstractButton) field(cc, "finishButton");
	for (int i = 0; i < 50 && !finish.isEnabled(); i++) {
	    Thread.sleep(100);
	}
	return cc;
    }

    @Test
    public void listCreateAndDeleteGroups() throws Exception {
	setSession("localhost:7007:card.w1");
	MultiheadConfig mc = new MultiheadConfig();
	JList groups = (JList) field(mc, "listGroupsList");
	assertEquals(1, groups.getModel().getSize());
	assertEquals("desk", ((JLabel) field(mc, "listDetailName")).getText());
	assertEquals("2x1", ((JLabel) field(mc, "listDetailGeometry")).getText());
	assertEquals("IEEE802.d2", ((JList) field(mc, "listDetailDtuList")).getModel().getElementAt(1));

	CreateConfig cc = wizard(mc, "wall", "a", "b");
	((AbstractButton) field(cc, "finishButton")).doClick();
	String stored = new String(Files.readAllBytes(store.toPath()));
	assertTrue(stored, stored.contains("group\tMULTIHEAD\twall\t0\tgeometry=2x1\tIEEE802.a,IEEE802.b"));
	assertEquals(2, groups.getModel().getSize());

	// Reusing the name desk is refused only at finish, with the EXISTS message.
	cc = wizard(mc, "desk", "c", "e");
	assertEquals(rb.getString("Add.Error.EXISTS"),
	    clickAnswering((AbstractButton) field(cc, "finishButton"), JOptionPane.OK_OPTION));

	// Index 1 is the second entry, which the assertions expect to be wall.
	groups.setSelectedIndex(1);
	clickAnswering((AbstractButton) field(mc, "deleteGroupButton"), JOptionPane.OK_OPTION);
	assertFalse(new String(Files.readAllBytes(store.toPath())).contains("wall"));
	assertEquals(1, groups.getModel().getSize());
    }

    private String query(CreateConfig cc, String name, String cols, String rows) throws Exception {
	((JTextField) field(cc, "groupNameTextField")).setText(name);
	((JTextField) field(cc, "colsTextField")).setText(cols);
	((JTextField) field(cc, "rowsTextField")).setText(rows);
	return clickAnswering((AbstractButton) field(cc, "queryOKButton"), JOptionPane.OK_OPTION);
    }

    @Test
    public void wizardChecksItsInput() throws Exception {
	CreateConfig cc = new CreateConfig(rb, Admin.getAdmin(conf.getPath()), null);
	assertEquals(rb.getString("QueryRC.Bad.Name.Chars"), query(cc, "a b", "2", "1"));
	assertEquals(rb.getString("QueryRC.Bad.Rows"), query(cc, "g", "2", "x"));
	// 17 columns fails on its own; 1x1 is too few heads and 5x4, twenty heads, is too many.
	assertEquals(rb.getString("QueryRC.Bad.Cols"), query(cc, "g", "17", "1"));
	assertEquals(rb.getString("QueryRC.Bad.Few"), query(cc, "g", "1", "1"));
	assertEquals(rb.getString("QueryRC.Bad.Many"), query(cc, "g", "5", "4"));
	assertEquals(rb.getString("Error.Config.Message"), query(new CreateConfig(), "g", "2", "1"));
	setSession("localhost:1:card.none");	// nothing serves that session port
	// Valid input makes the wizard connect to the session port named in the session ID, so port 1
	// yields the socket's refusal text.
	assertTrue(query(cc, "g", "2", "1").endsWith("Connection refused"));
    }

    @Test
    public void bindTerminalsRules() {
	// Traced: x fills place 0 and y fills place 1. The second x is not bound again but becomes
	// current, which leaves place 2 next.
	BindTerminals b = new BindTerminals(3);
	b.bind("x");
	b.bind("y");
	b.bind("x");
	assertEquals("x", b.getCurrentTerminalID());
	assertEquals(2, b.getNextToBind());
	assertFalse(b.isDiscoveryCompleted());
	// The terminal in place 0, x, becomes pending. Binding z replaces it, and binding goes on at
	// place 2, the first empty one.
	b.setNextToBind(0);
	assertEquals("x", b.getPendingTerminalID());
	b.bind("z");
	assertEquals("[z, y, null]", java.util.Arrays.asList(b.getTerminals()).toString());
	assertEquals(2, b.getNextToBind());
	b.bind("w");
	assertTrue(b.isDiscoveryCompleted());
	assertEquals(-1, b.getNextToBind());
	assertEquals(0, b.getPrimaryIdx());
    }
}
