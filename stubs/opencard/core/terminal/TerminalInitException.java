/*
 * STAND-IN for the OpenCard Framework, which no package registry serves:
 * only the members that the Sun Ray driver and its example call.
 */
package opencard.core.terminal;

/** A card terminal or its device could not be initialized. */
public class TerminalInitException extends CardTerminalException {
    public TerminalInitException(String message) {
	super(message);
    }
}
