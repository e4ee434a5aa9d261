/*
 * STAND-IN for the OpenCard Framework, which no package registry serves:
 * only the members that the Sun Ray driver and its example call.
 */
package opencard.core.terminal;

import java.util.Vector;

/** A card terminal (reader) with its slots; drivers extend it. */
public abstract class CardTerminal {
    private String name;
    private String type;
    private String address;
    private Vector slots = new Vector();
    CardTerminalRegistry registry = null;

    protected CardTerminal(String name, String type, String address) {
	this.name = name;
	this.type = type;
	this.address = address;
    }

    public String getName() {
	return name;
    }

    protected void addSlots(int count) {
	for (int i = 0; i < count; i++) {
	    slots.addElement(new Slot(this, slots.size()));
	}
    }

    public Slot getSlot(int slot) {
	return (Slot) slots.elementAt(slot);
    }

    public ResponseAPDU sendAPDU(int slot, CommandAPDU apdu, int timeout)
	throws CardTerminalException {
	return internalSendAPDU(slot, apdu, timeout);
    }

    protected abstract ResponseAPDU internalSendAPDU(int slot, CommandAPDU apdu, int timeout)
	throws CardTerminalException;

    /** Tells the registry's listeners that a card was inserted. */
    protected void cardInserted(int slot) {
	CardTerminalRegistry r = registry;
	if (r != null) {
	    r.cardEvent(this, slot, true);
	}
    }

    /** Tells the registry's listeners that a card was removed. */
    protected void cardRemoved(int slot) {
	CardTerminalRegistry r = registry;
	if (r != null) {
	    r.cardEvent(this, slot, false);
	}
    }
}
