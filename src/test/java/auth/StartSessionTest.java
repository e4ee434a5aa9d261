/*
 * Calls the session modules directly, with RecordingAccess as their host. The tests check which
 * insert events the modules take, the names and service command they derive, and how a client
 * answers connects and later messages.
 */
package auth;

import static org.junit.Assert.*;

import auth.module.StartSession.StartSession;
import auth.module.StartxlationSession.StartxlationSession;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;

import java.util.Hashtable;

import org.junit.Test;

public class StartSessionTest {
    private RecordingAccess access = new RecordingAccess();

    private AuthenticationClient offer(Authentication m, String event) {
	return m.isMyTokenType(RecordingAccess.event(event), access);
    }

    private boolean accepts(String opts, String event) {
	return offer(StartSession.getAuthenticationObject("StartSession:1", opts), event) != null;
    }

    @Test
    public void policyRules() {
	String pseudo = "event=insert type=pseudo id=1 rawType=card rawId=1";
	// -a lists accepted types, -r refused ones, and a remove is never taken. -t raw judges by
	// rawType (card, not pseudo), and an unknown -t value refuses. For cause=redirect, -a card
	// matches only together with -T raw.
	assertTrue(accepts("", pseudo));
	assertTrue(accepts("-a pseudo,x", pseudo));
	assertFalse(accepts("-a other", pseudo));
	assertFalse(accepts("-r pseudo", pseudo));
	assertTrue(accepts("-r other", pseudo));
	assertFalse(accepts("", "event=remove type=pseudo id=1"));
	assertFalse(accepts("-a pseudo -t raw", pseudo));
	assertTrue(accepts("-a card -t raw", pseudo));
	assertFalse(accepts("-a pseudo -t bogus", pseudo));
	String redirect = pseudo + " cause=redirect";
	assertTrue(accepts("-a card -T raw", redirect));
	assertFalse(accepts("-a card", redirect));
	assertFalse(accepts("-a pseudo -T bogus", redirect));
    }

    @Test
    public void namesAndServiceCommand() {
	AuthenticationClient c = offer(StartSession.getAuthenticationObject("S", "-s kiosk -p"),
	    "event=insert type=mondex id=0x1f rawType=mondex rawId=0x1f");
	// The hex id 0x1f gives 31 in the global name, while the local name keeps the raw text.
	assertEquals("mondex.31", c.getGlobalName());
	assertEquals("mondex.0x1f", c.getLocalName());
	// -s kiosk picks start-kiosk from the host, and the remaining -p follows after --. Without -s
	// the type is default.
	assertEquals("start-kiosk -- -p", c.getServiceInitCommand());
	assertEquals("localhost:7007", c.getSessionManagerId());
	assertEquals("S", c.getModuleName());
	c = offer(StartSession.getAuthenticationObject("S", ""), "event=insert type=pseudo id=1");
	assertEquals("start-default", c.getServiceInitCommand());
    }

    @Test
    public void clientConnectsAndEnds() {
	Authentication m = StartSession.getAuthenticationObject("S", "");
	AuthenticationClient c = offer(m, "event=insert type=pseudo id=1");
	// A connReq lacking the token's type and id is denied: the client sends discInf with
	// access=denied and returns false.
	assertFalse(c.connReq(new Hashtable()));
	assertEquals("[discInf denied]", access.calls.toString());

	access.calls.clear();
	assertTrue(c.connReq(RecordingAccess.event("type=pseudo id=1")));
	// While connected, a remove of another type or an unknown command keeps the client (true). A
	// remove of its own type disconnects and returns false.
	assertTrue(c.message("infoReq", RecordingAccess.event("event=remove type=card")));
	assertTrue(c.message("other", new Hashtable()));
	assertFalse(c.message("infoReq", RecordingAccess.event("event=remove type=pseudo")));
	assertEquals("[connect, disconnect]", access.calls.toString());

	c = offer(m, "event=insert type=micropayment id=2");
	c.connReq(RecordingAccess.event("type=micropayment id=2"));
	// For a micropayment token, a card remove ends the client.
	assertFalse(c.message("infoReq", RecordingAccess.event("event=remove type=card")));
	c = offer(m, "event=insert type=pseudo id=1");
	c.connReq(RecordingAccess.event("type=pseudo id=1"));
	assertFalse(c.message("infoReq", RecordingAccess.event("event=insert type=card")));
	assertFalse(c.message("discReq", new Hashtable()));
    }

    @Test
    public void xlationTranslatesAndRejectsByProperty() {
	Authentication m = StartxlationSession.getAuthenticationObject("X", "-o user -c kiosk");
	Hashtable ev = RecordingAccess.event("event=insert type=card id=9 rawType=card rawId=9");
	AuthenticationClient c = m.isMyTokenType(ev, access);
	assertEquals("user.9", c.getGlobalName());
	assertEquals("card.9", c.getLocalName());
	// -o user renames the global name, and the original type is saved under savedType. -c kiosk
	// refuses an event that carries a kiosk attribute.
	assertEquals("card", ev.get("savedType"));
	assertNull(offer(m, "event=insert type=card id=9 kiosk=yes"));
	assertEquals("user.9", offer(m, "event=insert id=9").getGlobalName());
    }
}
