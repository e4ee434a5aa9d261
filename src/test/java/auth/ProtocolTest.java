/*
 * Checks the line protocol in several ways. format escapes values and parse restores them, and
 * malformed lines parse to null. redirectProps expand into separate keys, and AuthWriter output
 * reads back through AuthReader. ParseOptions handles getopt-style option letters.
 */
package auth;

import static org.junit.Assert.*;

import auth.protocol.AuthReader;
import auth.protocol.AuthWriter;
import auth.protocol.Protocol;
import auth.sdk.ParseOptions;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.Test;

public class ProtocolTest {
    @Test
    public void formatThenParseKeepsValues() throws Exception {
	Hashtable h = new Hashtable();
	h.put("msg", "a b=c\nd\\e\tf");
	String line = Protocol.format("infoReq", h).toString("8859_1");
	// Space, =, newline and tab each become a backslash and three octal digits (\040, \075, \012,
	// \011). A backslash is doubled, and the line ends with a newline.
	assertEquals("infoReq msg=a\\040b\\075c\\012d\\\\e\\011f\n", line);
	Hashtable back = Protocol.parse(line.trim());
	assertEquals("infoReq", back.get("_command"));
	assertEquals("a b=c\nd\\e\tf", back.get("msg"));
	// A key without = parses to the value true.
	assertEquals("true", Protocol.parse("x flag").get("flag"));
    }

    @Test
    public void badInputGivesNull() {
	// A repeated key, an empty key or a blank line each give null.
	assertNull(Protocol.parse("x a=1 a=2"));
	assertNull(Protocol.parse("x =v"));
	assertNull(Protocol.parse(" \t"));
    }

    @Test
    public void redirectPropsExpand() throws Exception {
	Hashtable p = new Hashtable();
	// k3 and k4 hold two-digit octal escapes: in k3 text follows the escape, and in k4 the escape
	// ends the value.
	p.put("redirectProps", "k1=v1 k2 k3=\\53x k5=a\\\\ k4=\\53");
	String line = Protocol.format("redirect", p).toString("8859_1").trim();
	Hashtable h = Protocol.parse(line + " x=y");
	assertEquals("v1", h.get("k1"));
	assertEquals("true", h.get("k2"));
	assertEquals("+x", h.get("k3"));	// a short octal escape, then text
	assertEquals("a\\", h.get("k5"));	// an escaped backslash
	assertEquals("+", h.get("k4"));	// an octal escape that ends the value
	assertEquals("y", h.get("x"));
	assertNull(h.get("redirectProps"));
    }

    @Test
    public void writerToReader() throws Exception {
	PipedInputStream in = new PipedInputStream();
	AuthWriter w = new AuthWriter(new PipedOutputStream(in));
	Hashtable h = new Hashtable();
	h.put("id", "a b");
	assertTrue(w.write("connInf", h));
	Hashtable got = new AuthReader(in).read();
	assertEquals("connInf", got.get("_command"));
	assertEquals("a b", got.get("id"));
    }

    private String keys(ParseOptions po) {
	StringBuffer sb = new StringBuffer();
	for (Enumeration e = po.keys(); e.hasMoreElements(); ) {
	    Character c = (Character) e.nextElement();
	    sb.append(c).append('=').append(po.getValue(c)).append(' ');
	}
	return sb.toString() + po.errorOpt;
    }

    @Test
    public void parseOptions() {
	// Spec letters followed by a colon take a value, either attached (-ax,y) or as the next word,
	// and the others read as true. errorOpt is \0 when all options parsed.
	assertEquals("t=tok p=true \0", keys(new ParseOptions(new String[] {"-t", "tok", "-p"}, "t:p")));
	assertEquals("a=x,y s=k \0", keys(new ParseOptions(" -ax,y  -s k", "a:s:")));
	// An unknown -x is kept with an empty value and put in errorOpt. A -t with no value left adds
	// a ? key and sets errorOpt to t.
	assertEquals("x= x", keys(new ParseOptions("-x", "t:p")));
	assertEquals("p=true ?= t", keys(new ParseOptions("-p -t", "t:p")));
    }
}
