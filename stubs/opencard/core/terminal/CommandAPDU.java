/*
 * STAND-IN for the OpenCard Framework, which no package registry serves:
 * only the members that the Sun Ray driver and its example call.
 */
package opencard.core.terminal;

public class CommandAPDU {
    private byte[] buffer;

    public CommandAPDU(byte[] buffer) {
	this.buffer = buffer;
    }

    public byte[] getBuffer() {
	return buffer;
    }
}
