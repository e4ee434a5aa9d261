import com.sun.opencard.terminal.sunray.SunRayCardTerminal;
import com.sun.opencard.terminal.sunray.SunRayCardTerminalFactory;

import java.util.Enumeration;

import opencard.core.terminal.CTListener;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

/**
 * Example of an OpenCard host using the Sun Ray card terminals: for each
 * card that reaches a session's reader it prints the ATR, the response to
 * a SELECT APDU and who may use the reader, and it prints when the card goes.
 */
public class SunRayCardExample implements CTListener
{
	public static void main(String[] args) throws Exception
	{
		CardTerminalRegistry registry = new CardTerminalRegistry();
		registry.addCTListener(new SunRayCardExample());
		// The listener is registered before the terminals are created, so it is in place when they
		// first report a card.
		new SunRayCardTerminalFactory().createCardTerminals(registry, new String[0]);
		for (Enumeration e = registry.getCardTerminals(); e.hasMoreElements();)
			System.out.println("terminal: " +
			    ((CardTerminal) e.nextElement()).getName());
		System.out.println("waiting for a card");
		// A thread joining itself never returns. This keeps main alive while card events arrive on
		// other threads.
		Thread.currentThread().join();
	}

	public void cardInserted(CardTerminal terminal, int slot)
	{
		SunRayCardTerminal t = (SunRayCardTerminal) terminal;
		try {
			System.out.println(t.getName() + ": card ATR " +
			    HexString.hexify(t.getCardID(slot).getATR()));
			// SELECT command: CLA 00, INS A4, P1 04 (select by name), P2 00, and a final 00 with
			// no name bytes.
			ResponseAPDU r = t.sendAPDU(slot, new CommandAPDU(
			    HexString.parseHexString("00A4040000")), -1);
			System.out.println(t.getName() + ": APDU 00A4040000 -> " +
			    HexString.hexify(r.getBytes()));
		} catch (CardTerminalException e) {
			System.out.println(t.getName() + ": " + e.getMessage());
		}
		// Authorization is queried for user IDs 0 and 65534. It is printed even if the APDU
		// exchange above failed.
		System.out.println(t.getName() + ": root authorized " +
		    t.isClientAuthorized(0) + ", uid 65534 authorized " +
		    t.isClientAuthorized(65534));
	}

	public void cardRemoved(CardTerminal terminal, int slot)
	{
		System.out.println(terminal.getName() + ": card removed");
	}
}
