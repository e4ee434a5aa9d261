/*
 * STAND-IN for the OpenCard Framework, which no package registry serves:
 * only the members that the Sun Ray driver and its example call.
 */
package opencard.core.terminal;

/** Identifies the card in a slot by its answer to reset (ATR). */
public class CardID {
    private Slot slot;
    private byte[] atr;

    public CardID(Slot slot, byte[] atr) {
	this.slot = slot;
	this.atr = atr;
    }

    public byte[] getATR() {
	return atr;
    }
}
