/*
 * STAND-IN for the OpenCard Framework, which no package registry serves:
 * only the members that the Sun Ray driver and its example call.
 */
package opencard.core.terminal;

/** A card slot of a card terminal. */
public class Slot {
    private CardTerminal terminal;
    private int id;

    Slot(CardTerminal terminal, int id) {
	this.terminal = terminal;
	this.id = id;
    }
}
