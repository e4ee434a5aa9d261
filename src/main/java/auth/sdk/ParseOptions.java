package auth.sdk;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A getopt-style option parser.  The spec lists the option letters;
 * a ':' after a letter means that option takes a value.  Parsing stops
 * at the first argument that is not an option, or at "--".
 * <p>
 * An option letter that is not in the spec is kept under its own letter,
 * and a valued option that lacks its value is kept under '?', so that
 * either reaches the caller's default branch; errorOpt holds the letter.
 */
public class ParseOptions {
    public char errorOpt = 0;

    private Vector keys = new Vector();
    private Hashtable values = new Hashtable();

    public ParseOptions(String flags, String spec) {
	this(split(flags), spec);
    }

    public ParseOptions(String[] args, String spec) {
	for (int i = 0; i < args.length; i++) {
	    String arg = args[i];
	    // Parsing ends at "--", at a word not starting with '-', or at a lone "-"; any options
	    // after that are ignored.
	    if (arg.equals("--") || !arg.startsWith("-") || arg.length() < 2) {
		break;
	    }
	    for (int j = 1; j < arg.length(); j++) {
		char c = arg.charAt(j);
		// ':' is never an option letter, since in the spec it marks a valued option.
		int at = (c == ':') ? -1 : spec.indexOf(c);
		if (at < 0) {
		    errorOpt = c;
		    put(c, "");
		} else if (at + 1 < spec.length() && spec.charAt(at + 1) == ':') {
		    if (j + 1 < arg.length()) {
			put(c, arg.substring(j + 1));
		    } else if (i + 1 < args.length) {
			put(c, args[++i]);
		    } else {
			errorOpt = c;
			put('?', "");
		    }
		    break;
		} else {
		    put(c, "true");
		}
	    }
	}
    }

    private static String[] split(String flags) {
	if (flags == null) {
	    return new String[0];
	}
	StringTokenizer st = new StringTokenizer(flags);
	String[] args = new String[st.countTokens()];
	for (int i = 0; i < args.length; i++) {
	    args[i] = st.nextToken();
	}
	return args;
    }

    /**
     * A repeated option keeps its first place in keys but its last value, e.g. "-a1 -a2" lists a
     * once with the value "2".
     */
    private void put(char c, String value) {
	Character key = new Character(c);
	if (!values.containsKey(key)) {
	    keys.addElement(key);
	}
	values.put(key, value);
    }

    /**
     * The options seen, as Characters, in the order they were given.
     */
    public Enumeration keys() {
	return keys.elements();
    }

    /**
     * The value of an option: its String for a valued option, "true" for a flag.
     */
    public Object getValue(Character opt) {
	return values.get(opt);
    }
}
