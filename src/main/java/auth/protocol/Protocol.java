/*
 * Encodes and decodes a line-based text protocol in which a message is a command word, then
 * key=value pairs separated by spaces, then a newline. format escapes spaces, tabs, line breaks,
 * '=' and backslashes in keys and values so each pair stays one token. parse splits a line on
 * spaces and tabs, stores the command under "_command" and unescapes each value. A redirectProps
 * value carries pairs of its own, which parse merges into the same table.
 */
package auth.protocol;

import auth.sdk.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Protocol {
    /**
     * Replaces each LF, CR, space, tab and '=' with a backslash and three octal digits and doubles
     * each backslash, e.g. "a b" becomes a\040b; every other character passes through unchanged.
     */
    private static void putCanonical(BufferedWriter out, String data) {
	try {
	    for (int i = 0; i < data.length(); i++) {
		int c = data.charAt(i);
		switch (c) {
		case '\n':
		    out.write('\\');
		    out.write('0');
		    out.write('1');
		    out.write('2');
		    break;
		case '\r':
		    out.write('\\');
		    out.write('0');
		    out.write('1');
		    out.write('5');
		    break;
		case ' ':
		    out.write('\\');
		    out.write('0');
		    out.write('4');
		    out.write('0');
		    break;
		case '\t':
		    out.write('\\');
		    out.write('0');
		    out.write('1');
		    out.write('1');
		    break;
		case '=':
		    out.write('\\');
		    out.write('0');
		    out.write('7');
		    out.write('5');
		    break;
		case '\\':
		    out.write('\\');
		    out.write('\\');
		    break;
		default:
		    out.write(c);
		}
	    }
	} catch (Exception e) {
	    Log.unexpectedError("Impossible error in putCanonical");
	}
    }


    /**
     * Processes an octal sequence of up to three digits.
     * The first non-octal character is pushed back into the stream and the
     * process is stopped. A zero result is returned as a space.
     */
    private static String getOctal(PushbackReader pbr) {
	byte out[] = new byte[1];
	out[0] = 0;
	int i;
	for (i = 1; i <= 3; i++) {
	    int la;
	    try {
		la = pbr.read();
	    } catch (IOException ioe) {
		la = -1;
	    }
	    if (la == -1) break;
	    switch (la) {
	    case '0':
	    case '1':
	    case '2':
	    case '3':
	    case '4':
	    case '5':
	    case '6':
	    case '7':
		// Each digit shifts the value one octal place, e.g. "101" gives 1, then 8, then 65, the
		// letter A; only the low eight bits survive the byte cast.
		out[0] = (byte) (out[0] * 8 + Character.digit((char) la, 8));
		continue;
	    default:
		try {
		    pbr.unread(la);
		    break;
		} catch (IOException ioe) {
		    Log.unexpectedError("cannot pushback");
		    break;
		}
	    }
	    // The breaks inside the switch leave only the switch, so this one ends the loop after a
	    // non-digit has been pushed back.
	    break;
	}
	if (out[0] == 0) out[0] = ' ';
	try {
	    return new String(out, "8859_1");
	} catch (Exception e) {
	    return null;
	}
    }


    /**
     * Undoes putCanonical on one value and stops at the first CR or LF. A doubled backslash or a
     * trailing lone backslash yields one backslash, and a backslash before any other non-digit
     * drops both characters, e.g. "a\xb" gives "ab".
     */
    private static String getCanonical(String data) {
	if (data == null) return null;
	PushbackReader pbr = new PushbackReader(new StringReader(data));
	StringWriter out = new StringWriter();
	try {
	    int c;
	    String ch;
	    read:
	    while ((c = pbr.read()) != -1) {
		switch (c) {
		case '\n':
		case '\r':
		    /* A line terminator ends the value */
		    break read;
		case '\\':
		    c = pbr.read();
		    if (c == -1 || c == '\\') {
			out.write('\\');
		    } else if (Character.isDigit((char) c)) {
			// The digit is pushed back so getOctal reads it as the first of up to three; an 8 or 9
			// is not octal, so "\9" decodes to " 9".
			pbr.unread(c);
			ch = getOctal(pbr);
			if (ch != null) {
			    out.write(ch.charAt(0));
			}
		    }
		    break;
		default:
		    out.write(c);
		}
	    }
	} catch (Exception e) {
	    Log.unexpectedError("Impossible error in putCanonical");
	    return null;
	}
	out.flush();
	return out.toString();
    }


    /**
     * Writes the command unescaped, then for each entry a space, the escaped key, '=' and the
     * escaped value, then a newline, all as ISO-8859-1 bytes. Pairs follow the Hashtable's
     * enumeration order. Any failure, including a non-String key or value, is rethrown as
     * IOException.
     */
    public static ByteArrayOutputStream format(String command, Hashtable param)
				throws IOException {
	ByteArrayOutputStream packet = new ByteArrayOutputStream(1500);
	try {
	    BufferedWriter out
		= new BufferedWriter(new OutputStreamWriter(packet, "8859_1"));
	    out.write(command);
	    if (param != null) {
		Enumeration e = param.keys();
		while (e.hasMoreElements()) {
		    String p = (String) e.nextElement();
		    String v = (String) param.get(p);
		    if (p.equals("redirectProps") && v.length() > 512) {
			v = "";
			Log.unexpectedError("protocolViolation: The length of the redirectProps"
						+ " is exceeded 512 bytes, hence redirectProps is set to NULL");
		    }
		    out.write(" ");
		    putCanonical(out, p);
		    out.write("=");
		    putCanonical(out, v);
		}
	    } 
	    out.write("\n");
	    out.flush();
	} catch (Exception e) {
	    throw new IOException("format failed");
	}
	return packet;
    }

    /**
     * Returns an empty table for null input, and null for a blank line, a key starting with '=' or
     * a repeated key. A token without '=' counts as a flag set to "true", e.g. "login user=a\040b
     * quick" gives _command=login, user="a b" and quick=true.
     */
    public static Hashtable parse(String input) {
	Hashtable param = new Hashtable();
	if (input == null) return param;
	StringTokenizer st
	    = new StringTokenizer(input, " \t");
	if (!st.hasMoreTokens()) return null;
	String command = st.nextToken();
	param.put("_command", command);
	while (st.hasMoreTokens()) {
	    /* loop invariant: at start of loop of loop body,
			    all key-value pairs have been canonicalized
					    */
	    String keyValue = st.nextToken();
	    String key = null;
	    String value = "true";
	    int index = keyValue.indexOf('=');
	    if (index < 0) {
		/* The '=' is omitted.  This is e.g. a boolean. */
		key = keyValue;
		value = "true";
	    } else if (index == 0) {
		/* The key is the null word */
		Log.clientError("invalid key: " + keyValue);
		return null;
	    } else {
		key = keyValue.substring(0,index);
		value = getCanonical(keyValue.substring(index+1));
		// The redirectProps key itself is never stored, and its inner pairs skip the duplicate
		// check, so they can overwrite earlier keys, while a later key equal to one of them is
		// rejected.
		if(key.equals("redirectProps")){
		    addRedirectPropsValues(value, param);
		    continue;
		}
	    }

	    if (param.containsKey(key)) {
		Log.clientError("duplicate key: " + key);
		return null;
	    }
	    param.put(key, value);
	}
	return param;
    }

    /*
       Splits the redirectProps value into its own key-value pairs
       and adds them to the parameters.
    */
    private static void addRedirectPropsValues(String set, Hashtable param){
	Hashtable redirProps = new Hashtable();
	// getCanonical has already turned escaped spaces into real ones, e.g. a wire value a=1\040b=2
	// arrives as "a=1 b=2" and yields a=1 and b=2.
	String convertedSet = processEscapes(set); 
	StringTokenizer st1 = new StringTokenizer(convertedSet, " ");
	while(st1.hasMoreTokens()){
	    String keyValue = st1.nextToken();
	    String key = null;
	    String value = null;
	    int index = keyValue.indexOf("=");
	    if(index < 0){
		key = keyValue;
		value = "true";
	    }
	    else if(index == 0){
		Log.clientError("invalid key: " + keyValue);
		// Returning here drops every inner pair collected so far, yet parse goes on with the rest
		// of the line.
		return;
	    }
	    else{
		key = keyValue.substring(0,index);
		value = getCanonical(keyValue.substring(index+1));
	    }
	    redirProps.put(key, value);
	}
	param.putAll(redirProps);
    }

    /**
     * Up to three octal digits form one character while the value stays at most 255, a zero value
     * becomes a space, and a backslash before any other character yields that character. E.g. \101
     * gives "A", and \400 stops at 32, giving " 0".
     */
    private static String processEscapes(String set){
	StringBuffer processed = new StringBuffer();
	for(int i=0;i<set.length();i++){
	    char ch = set.charAt(i);
	    if(ch != '\\'){
		processed.append(ch);
	    }
	    else{
		int count = 0;
		int value = 0;
		ch = (i + 1 < set.length()) ? set.charAt(++i) : '\\';
		if(ch>='0' && ch<='7'){
		    while(ch>='0' && ch<='7' && (((value*8)+(ch-'0'))<=255)){
			value = (value*8)+(ch-'0');
			count++;
			if(count>=3){
			    break;
			}
			ch = (++i < set.length()) ? set.charAt(i) : 0;
		    }
		    if(count<3){
			i--;	// the character that ended the digits is read next
		    }
		}
		else{
		    value = ch;
		}
		if(value == 0){
		    value = ' ';
		}
		processed.append((char)value);
	    }
	}
	return processed.toString();
    }

}
