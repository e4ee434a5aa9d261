/*
 * STAND-IN for the OpenCard Framework, which no package registry serves:
 * only the members that the Sun Ray driver and its example call.
 */
package opencard.core.terminal;

public class ResponseAPDU {
    private byte[] bytes;

    public ResponseAPDU(byte[] bytes) {
	this.bytes = bytes;
    }

    public byte[] getBytes() {
	return bytes;
    }
}
