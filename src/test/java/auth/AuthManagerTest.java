/*
 * Starts the manager with a different module configuration in each test. The test then plays a
 * terminal on port 7009 and a session member on port 7007, and checks what the member is told.
 * stop runs after each test because Host refuses to start while another manager holds 7009.
 */
package auth;

import static org.junit.Assert.*;

import auth.protocol.Protocol;

import java.net.SocketTimeoutException;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

public class AuthManagerTest {
    private Host host;

    @After
    public void stop() throws Exception {
	host.stop();
    }

    @Test
    public void startSessionConnectsAndDisconnects() throws Exception {
	host = new Host("module.1 = auth.module.StartSession.StartSession -a pseudo\n");
	Host.Line member = Host.join("localhost:7007:pseudo.0a1");
	Host.Line terminal = new Host.Line(7009);
	terminal.out.println(Host.insert("pseudo", "0a1", "127.0.0.5"));
	assertEquals("connect 127.0.0.5", member.in.readLine());
	terminal.out.println("infoReq event=remove type=pseudo id=0a1");
	assertEquals("disconnect", member.in.readLine());

	// The callback port maps the IP of the earlier insert to its terminal ID, and answers an empty
	// line for an IP it never saw.
	Host.Line callback = new Host.Line(7011);
	assertEquals("IEEE802.0a1", callback.ask("127.0.0.5"));
	assertEquals("", callback.ask("127.0.0.99"));

	Host.Line other = Host.join("localhost:7007:card.0b2");
	// With -a pseudo the card insert is refused, so nothing may arrive within the 1 second
	// timeout.
	other.s.setSoTimeout(1000);
	new Host.Line(7009).out.println(Host.insert("card", "0b2", "127.0.0.6"));
	try {
	    fail("rejected type connected: " + other.in.readLine());
	} catch (SocketTimeoutException e) {
	}
    }

    @Test
    public void xlationSessionTranslatesTheGlobalName() throws Exception {
	host = new Host("module.1 = auth.module.StartxlationSession.StartxlationSession -o user\n");
	// -o user makes the session name user.0c3 although the token is a card.
	Host.Line member = Host.join("localhost:7007:user.0c3");
	new Host.Line(7009).out.println(Host.insert("card", "0c3", "127.0.0.7"));
	assertEquals("connect 127.0.0.7", member.in.readLine());
    }

    @Test
    public void serverSelectRedirects() throws Exception {
	host = new Host("module.1 = auth.module.ServerSelect.ServerSelect\n"
	    + "module.2 = auth.module.StartSession.StartSession\n"
	    + "groupManager = true\ngmKeepAlive = 20\n"
	    + "gm.pseudo.7 = 127.0.0.2:true:5\ngm.pseudo.8 = 127.0.0.3:true:100\n");
	Host.Line terminal = new Host.Line(7009);
	Hashtable r = Protocol.parse(terminal.ask(Host.insert("pseudo", "7", "127.0.0.8")));
	assertEquals("redirect", r.get("_command"));
	assertEquals("127.0.0.2", r.get("authipa"));
	assertEquals("7009", r.get("authport"));
	assertEquals("true", r.get("trusted"));
	r = Protocol.parse(new Host.Line(7009).ask(Host.insert("pseudo", "8", "127.0.0.9")));
	assertEquals("false", r.get("trusted"));

	// Token 9 has no gm entry, so it reaches StartSession as module 2.
	Host.Line member = Host.join("localhost:7007:pseudo.9");
	new Host.Line(7009).out.println(Host.insert("pseudo", "9", "127.0.0.10"));
	assertEquals("connect 127.0.0.10", member.in.readLine());
    }
}
