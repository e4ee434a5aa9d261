/*
 * STAND-IN for the OpenCard Framework, which no package registry serves:
 * only the members that the Sun Ray driver and its example call.
 */
package opencard.core.terminal;

/** Told of card insertions and removals in the terminals of a registry. */
public interface CTListener {
    public void cardInserted(CardTerminal terminal, int slot);

    public void cardRemoved(CardTerminal terminal, int slot);
}
