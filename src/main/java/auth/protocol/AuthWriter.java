/*
 * Sends one protocol message per write: Protocol.format builds the line, and it is copied to the
 * wrapped stream and flushed. Any failure is logged and reported as false instead of thrown.
 */
package auth.protocol;

import auth.sdk.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class AuthWriter {
    OutputStream out = null;

    public AuthWriter(OutputStream out) {
	this.out = out;
    }

    public boolean write(String command, Hashtable param) {
	try {
	    ByteArrayOutputStream packet = Protocol.format(command, param);
	    // Logs the whole packet between ANSI underline and reset codes before it is sent.
	    Log.debug(underline() + packet.toString() + normal());
	    packet.writeTo(out);
	    out.flush();
	    return true;
	} catch (Exception e) {
	    Log.unexpectedError("during send to: " + out + " error="+ e);
	    return false;
	}
    }

    private String  normal() { return "\u001b[0m"; }
    private String  bold() { return "\u001b[1m"; }
    private String  underline() { return "\u001b[4m"; }
    private String  inverse() { return "\u001b[7m"; }
}
