/*
 * STAND-IN for the OpenCard Framework, which no package registry serves:
 * only the members that the Sun Ray driver and its example call.
 */
package opencard.core.util;

public class HexString {
    private static final String digits = "0123456789ABCDEF";

    /**
     * Parses hex digits, two a byte.
     * @exception NumberFormatException on any other character or an odd count
     */
    public static byte[] parseHexString(String hex) {
	if (hex.length() % 2 != 0) {
	    throw new NumberFormatException("odd number of hex digits: " + hex);
	}
	byte[] b = new byte[hex.length() / 2];
	for (int i = 0; i < b.length; i++) {
	    b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
	}
	return b;
    }

    /** Upper-case hex digits, two a byte, no separators. */
    public static String hexify(byte[] b) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < b.length; i++) {
	    sb.append(digits.charAt((b[i] >> 4) & 0xF)).append(digits.charAt(b[i] & 0xF));
	}
	return sb.toString();
    }
}
