/*
 * STAND-IN for the OpenCard Framework, which no package registry serves:
 * only the members that the Sun Ray driver and its example call.
 */
package opencard.core.terminal;

import java.util.Enumeration;
import java.util.Vector;

/** The card terminals known to the application, and who listens to their card events. */
public class CardTerminalRegistry {
    private Vector terminals = new Vector();
    private Vector listeners = new Vector();

    public synchronized void add(CardTerminal terminal) {
	terminal.registry = this;
	terminals.addElement(terminal);
    }

    public synchronized void remove(String name) throws CardTerminalException {
	for (int i = 0; i < terminals.size(); i++) {
	    CardTerminal t = (CardTerminal) terminals.elementAt(i);
	    if (t.getName().equals(name)) {
		terminals.removeElementAt(i);
		t.registry = null;
		return;
	    }
	}
	throw new CardTerminalException("no such terminal: " + name);
    }

    public synchronized Enumeration getCardTerminals() {
	return ((Vector) terminals.clone()).elements();
    }

    public void addCTListener(CTListener listener) {
	listeners.addElement(listener);
    }

    void cardEvent(CardTerminal terminal, int slot, boolean inserted) {
	for (int i = 0; i < listeners.size(); i++) {
	    CTListener l = (CTListener) listeners.elementAt(i);
	    if (inserted) {
		l.cardInserted(terminal, slot);
	    } else {
		l.cardRemoved(terminal, slot);
	    }
	}
    }
}
