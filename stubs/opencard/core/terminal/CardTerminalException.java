/*
 * STAND-IN for the OpenCard Framework, which no package registry serves:
 * only the members that the Sun Ray driver and its example call.
 */
package opencard.core.terminal;

public class CardTerminalException extends Exception {
    public CardTerminalException(String message) {
	super(message);
    }
}
