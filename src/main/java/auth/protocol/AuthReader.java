/*
 * Reads one line at a time from a stream decoded as ISO-8859-1 and hands it to Protocol.parse,
 * which turns it into a table of the command and its key-value parameters. Each read consumes
 * exactly one line and logs it at debug level between ANSI bold and reset codes.
 */
package auth.protocol;

import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class AuthReader {
    BufferedReader in = null;

    public AuthReader(InputStream is) throws Exception {
	try {
	    in = new BufferedReader(new InputStreamReader(is, "8859_1"));
	} catch (UnsupportedEncodingException ue) {
	    Log.unexpectedError("AuthReader: " + ue);
	    throw new Exception("panic:" + ue);
	} catch (IOException ie) {
	    Log.unexpectedError("AuthReader: " + ie);
	    throw new Exception("panic:" + ie);
	}
    }

    private String  normal() { return "\u001b[0m"; }
    private String  bold() { return "\u001b[1m"; }
    private String  inverse() { return "\u001b[7m"; }
    
    public Hashtable read() throws IOException {
	Hashtable param = null;
	// At end of stream readLine gives null, which parse turns into an empty table rather than
	// null.
	String input = in.readLine();
        Log.debug(bold() + "AuthReader read: \"" + input + "\"" + normal());
	param = Protocol.parse(input);
	return param;
    }
}
