/*
 * Drives RegisterGUI and CDialog directly. It reads their private AWT widgets by reflection and
 * calls button listeners instead of sending real input. Each test writes a fresh temporary store,
 * points the fixed admin config file at it, and puts back that file's earlier content afterwards.
 * A security manager turns System.exit into an Exit exception that carries the status. The store
 * holds a denied token "bad" for the disabled-token case.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** RegisterGUI and CDialog under the X server of the test run. */
public class RegisterGUITest {
    /**
     * Thrown from checkExit, so System.exit unwinds to the test instead of ending the JVM.
     */
    static class Exit extends SecurityException {
	int status;
	Exit(int status) { this.status = status; }
    }

    private static final File conf = new File("/etc/opt/SUNWut/utadmin.conf");
    /**
     * Volatile because the exit may happen on another thread while the test thread polls this
     * value.
     */
    private static volatile int exited;
    private byte[] laid;
    private File store;
    private ResourceBundle rb = ResourceBundle.getBundle("Register");

    @Before
    public void setUp() throws Exception {
	store = File.createTempFile("utadmin", ".store");
	conf.getParentFile().mkdirs();
	// Null when no config existed, so tearDown deletes the file rather than restoring it.
	laid = conf.exists() ? Files.readAllBytes(conf.toPath()) : null;
	write(conf, "store=" + store.getPath() + "\n");
	write(store, "token\tbad\tdenied\tbad\n");
	System.setSecurityManager(new SecurityManager() {
	    // Allows every other check, including the setSecurityManager(null) in tearDown.
	    public void checkPermission(Permission p) { }
	    public void checkExit(int status) {
		exited = status;
		throw new Exit(status);
	    }
	});
    }

    @After
    public void tearDown() throws Exception {
	System.setSecurityManager(null);
	store.delete();
	if (laid != null) {
	    Files.write(conf.toPath(), laid);
	} else {
	    conf.delete();
	}
    }

    private static void write(File f, String s) throws Exception {
	FileWriter w = new FileWriter(f);
	w.write(s);
	w.close();
    }

    private static Object field(Object o, String name) throws Exception {
	Field f = o.getClass().getDeclaredField(name);
	f.setAccessible(true);
	return f.get(o);
    }

    private static void press(Object gui, String button) throws Exception {
	click((Button) field(gui, button));
    }

    private static void click(Button b) {
	// Runs only the first listener, on the calling thread rather than the event thread.
	b.getActionListeners()[0].actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, ""));
    }

    private static void type(Object gui, String field, String text) throws Exception {
	((TextField) field(gui, field)).setText(text);
    }

    private static String error(Object gui) throws Exception {
	return (String) field(field(gui, "errorMessage"), "text");
    }

    private static int exitOf(String[] args) {
	try {
	    new RegisterGUI(args);
	} catch (Exit e) {
	    return e.status;
	}
	// -1 means the constructor returned without exiting.
	return -1;
    }

    @Test
    public void registersTheTokenOnce() throws Exception {
	RegisterGUI gui = new RegisterGUI(new String[] {"-t", "tok", "-p"});
	type(gui, "nameTF", "Jane Doe");
	// Reset so the poll below waits for this press's exit, not an older value.
	exited = -1;
	press(gui, "registerButton");
	assertEquals(rb.getString("GUI.RegConfirmation"), error(gui));
	// The exit happens on another thread; this waits up to 10 seconds, as 100 polls of 100 ms.
	for (int i = 0; i < 100 && exited != 0; i++) {
	    Thread.sleep(100);
	}
	assertEquals(0, exited);
	assertTrue(new String(Files.readAllBytes(store.toPath())).contains("user\ttok\tlocalhost\t7007\tJane Doe"));
	// The store now holds the user, so a second GUI for the token must report it as registered.
	gui = new RegisterGUI(new String[] {"-t", "tok", "-p"});
	assertTrue(error(gui).startsWith(rb.getString("Errors.AlreadyRegistered")));
    }

    @Test
    public void errorPaths() throws Exception {
	// Expects -p without -t, and an unknown -x, to exit with status 1.
	assertEquals(1, exitOf(new String[] {"-p"}));
	assertEquals(1, exitOf(new String[] {"-x", "-t", "tok"}));
	assertTrue(error(new RegisterGUI(new String[] {"-t", "bad"})).startsWith(rb.getString("Errors.DisabledToken")));

	RegisterGUI gui = new RegisterGUI(new String[] {"-t", "new"});
	type(gui, "nameTF", "Jane");
	press(gui, "registerButton");
	assertEquals(rb.getString("Errors.FieldsNotFilledOut"), error(gui));
	type(gui, "unameTF", "root");
	type(gui, "passwdTF", "not-the-password");
	press(gui, "registerButton");
	assertEquals(rb.getString("Errors.InvalidUsername"), error(gui));
	press(gui, "resetButton");
	assertEquals("", ((TextField) field(gui, "nameTF")).getText());
	assertEquals("", ((TextField) field(gui, "passwdTF")).getText());

	// Without the config file, Admin.getAdmin returns null, which is expected to show the
	// admin-server error.
	conf.delete();
	assertTrue(error(new RegisterGUI(new String[] {"-t", "tok"})).startsWith(rb.getString("Errors.AdminServer")));
    }

    @Test
    public void dialogAnswers() throws Exception {
	Frame f = new Frame();
	CDialog d = new CDialog(f, "OK", "Cancel");
	d.set_message_text("Really?\nSure?", true);
	// The asserts below expect b[0] to answer OK and b[1] Cancel.
	Button[] b = (Button[]) field(d, "button");
	click(b[1]);
	assertEquals(CDialog.CANCEL, d.get_answer());
	click(b[0]);
	assertEquals(CDialog.OK, d.get_answer());

	// shown from this thread, answered on the event thread, which is slow after hiding
	final CDialog shown = new CDialog(f, "OK", "Cancel") {
	    public void setVisible(boolean show) {
		super.setVisible(show);
		try {
		    Thread.sleep(show ? 0 : 500);
		} catch (InterruptedException e) {
		}
	    }
	};
	Field button = CDialog.class.getDeclaredField("button");
	button.setAccessible(true);
	final Button ok = ((Button[]) button.get(shown))[0];
	new Thread() {
	    public void run() {
		// Waits until the dialog is on screen, so the queued click arrives while it shows.
		while (!shown.isShowing()) {
		    Thread.yield();
		}
		EventQueue.invokeLater(new Runnable() {
		    public void run() { click(ok); }
		});
	    }
	}.start();
	shown.setVisible(true);
	// The answer must hold even though hiding returns 500 ms late.
	assertEquals(CDialog.OK, shown.get_answer());
	f.dispose();
    }
}
