/*
 * STAND-IN for the OpenCard Framework, which no package registry serves:
 * only the members that the Sun Ray driver and its example call.
 */
package opencard.core.terminal;

/** Makes the card terminals of a driver and adds them to a registry. */
public interface CardTerminalFactory {
    public void createCardTerminals(CardTerminalRegistry ctr, String[] params)
	throws CardTerminalException, TerminalInitException;

    public void open();

    public void close();
}
