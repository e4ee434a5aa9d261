package auth.admin;

import auth.sdk.RawToken;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The administration interface.  The configuration file names the
 * administration data store (key "store"): one plain-text file with a
 * record a line, fields separated by tabs:
 * <pre>
 *	token	rawID	enabled|denied	logicalID
 *	user	logicalID	server	port	name
 *	group	type	groupID	primaryIdx	privateData	cid,cid,...
 *	policy	multihead	true|false
 * </pre>
 * Every change is written to the store at once.
 */
public class Admin {
	private String storePath;
	/**
	 * Each element is one store line split on tabs. Field 0 is the record kind.
	 */
	private Vector records = new Vector();	/* of String[] */

	private Admin(String storePath) {
		this.storePath = storePath;
	}

	/**
	 * @return the Admin for the store that the configuration file names,
	 * or null when the file or the store cannot be read
	 */
	public static Admin getAdmin(String confPath) {
		try {
			Properties conf = new Properties();
			FileInputStream in = new FileInputStream(confPath);
			conf.load(in);
			in.close();
			String store = conf.getProperty("store");
			if (store == null)
				return null;
			Admin uta = new Admin(store.trim());
			uta.load();
			return uta;
		} catch (IOException e) {
			return null;
		}
	}

	private synchronized void load() throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(storePath));
		records.removeAllElements();
		String line;
		while ((line = in.readLine()) != null) {
			// Blank lines and "#" lines are skipped and not kept, so the next save() drops them
			// from the file.
			if (line.length() > 0 && !line.startsWith("#"))
				records.addElement(line.split("\t", -1));
		}
		in.close();
	}

	/**
	 * Rewrites the whole store from records. PrintWriter swallows write errors, so checkError() is
	 * the only way to see a failed write.
	 */
	private synchronized boolean save() {
		try {
			PrintWriter out = new PrintWriter(new FileWriter(storePath));
			for (Enumeration e = records.elements(); e.hasMoreElements();) {
				String[] r = (String[]) e.nextElement();
				StringBuffer sb = new StringBuffer(r[0]);
				for (int i = 1; i < r.length; i++)
					sb.append('\t').append(r[i]);
				out.println(sb.toString());
			}
			out.close();
			return !out.checkError();
		} catch (IOException e) {
			return false;
		}
	}

	/* the first record of the kind whose field 'at' is 'value' */
	private String[] find(String kind, int at, String value) {
		for (Enumeration e = records.elements(); e.hasMoreElements();) {
			String[] r = (String[]) e.nextElement();
			// The length check keeps short records from throwing ArrayIndexOutOfBoundsException.
			if (r[0].equals(kind) && r.length > at && r[at].equals(value))
				return r;
		}
		return null;
	}

	public RawToken getRawToken(String id) {
		String[] r = find("token", 1, id);
		return (r == null) ? null : new RawToken(r[1], r[2]);
	}

	/**
	 * @return the logical token of a raw token that has a user, else null
	 */
	public String rawTokenIDtoLogicalTokenID(String id) {
		String[] r = find("token", 1, id);
		if (r == null || find("user", 1, r[3]) == null)
			return null;
		return r[3];
	}

	/**
	 * Registers a user for a token.
	 * @return the logical token ID, or null when the store cannot be written
	 */
	public synchronized String addSimpleUser2(String logicalTokenId, String server,
	    int port, String name, String other) {
		// A token mapping to itself is added only when no token already maps to this logical ID. A
		// user record is appended on every call.
		if (find("token", 3, logicalTokenId) == null)
			records.addElement(new String[] {"token", logicalTokenId,
			    "enabled", logicalTokenId});
		records.addElement(new String[] {"user", logicalTokenId, server,
		    String.valueOf(port), name.replace('\t', ' ')});
		return save() ? logicalTokenId : null;
	}

	/**
	 * Nothing is held open: each change is written when it is made.
	 */
	public void closeConnection() {
	}

	/**
	 * @return the groups of the type with that ID, or all of them for ""
	 */
	public synchronized Object[] getDtuGrpByDtuGID(String gid, String type) {
		Vector v = new Vector();
		for (Enumeration e = records.elements(); e.hasMoreElements();) {
			String[] r = (String[]) e.nextElement();
			// An empty gid matches every group of the type.
			if (!r[0].equals("group") || !r[1].equals(type) ||
			    (gid.length() > 0 && !r[2].equals(gid)))
				continue;
			UTDtuGroup g = new UTDtuGroup();
			g.setDtuGroupType(r[1]);
			g.setDtuGroupID(r[2]);
			// A non-numeric primaryIdx field throws NumberFormatException.
			g.setPrimaryIdx(Integer.parseInt(r[3]));
			g.setPrivateData(r[4]);
			StringTokenizer st = new StringTokenizer(r[5], ",");
			String[] cids = new String[st.countTokens()];
			for (int i = 0; i < cids.length; i++)
				cids[i] = st.nextToken();
			g.setDtuCIDs(cids);
			g.setNDtus(cids.length);
			v.addElement(g);
		}
		return v.toArray();
	}

	/**
	 * @return 0, or -4 when there is no such group, -1 when the store
	 * cannot be written
	 */
	public synchronized int delDtuGrpByDtuGID(String gid, String type) {
		for (int i = 0; i < records.size(); i++) {
			String[] r = (String[]) records.elementAt(i);
			if (r[0].equals("group") && r[1].equals(type) && r[2].equals(gid)) {
				// Only the first matching group is removed.
				records.removeElementAt(i);
				return save() ? 0 : -1;
			}
		}
		return -4;
	}

	/**
	 * Brings the cached groups in line with the store.
	 */
	public void syncGroup(String type, String[] dtus) {
		// Reloads the cache from the store. If the store cannot be opened, the cached records stay
		// as they were.
		try {
			load();
		} catch (IOException e) {
		}
	}

	public void getPolicyAttributes() {
		String[] r = find("policy", 1, "multihead");
		// A missing policy record, or any value but "true", turns multihead off.
		UTPolicyAttributes.multiheadEnabled = (r != null && r[2].equals("true"));
	}

	/**
	 * Adds a group.
	 * @return 0, or -6 invalid arguments, -7 the group exists, -8 a
	 * terminal is already in a group, -1 the store cannot be written
	 */
	public synchronized int doAddDtuGrp(UTDtuGroup grp, int flags) {
		String[] cids = grp.getDtuCIDs();
		if (grp.getDtuGroupType() == null || cids == null ||
		    !isValidGroupName(grp.getDtuGroupID(), new String[1]) ||
		    cids.length != grp.getNDtus() || grp.getPrimaryIdx() < 0 ||
		    grp.getPrimaryIdx() >= cids.length)
			return -6;
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < cids.length; i++) {
			// Commas are rejected because the CIDs are stored comma-joined in one field.
			if (cids[i] == null || cids[i].indexOf(',') >= 0)
				return -6;
			list.append(i == 0 ? "" : ",").append(cids[i]);
		}
		if (getDtuGrpByDtuGID(grp.getDtuGroupID(), grp.getDtuGroupType()).length > 0)
			return -7;
		Object[] all = getDtuGrpByDtuGID("", grp.getDtuGroupType());
		// A terminal may be in only one group of a given type; groups of other types are not
		// checked.
		for (int i = 0; i < all.length; i++) {
			String[] used = ((UTDtuGroup) all[i]).getDtuCIDs();
			for (int j = 0; j < used.length; j++)
				for (int k = 0; k < cids.length; k++)
					if (used[j].equals(cids[k]))
						return -8;
		}
		records.addElement(new String[] {"group", grp.getDtuGroupType(),
		    grp.getDtuGroupID(), String.valueOf(grp.getPrimaryIdx()),
		    grp.getPrivateData().replace('\t', ' '), list.toString()});
		return save() ? 0 : -1;
	}

	/**
	 * A group name is 1 to 32 letters, digits, '-', '_' or '.'.
	 * @param reason reason[0] gets the MHConfig key of the fault
	 */
	public boolean isValidGroupName(String name, String[] reason) {
		if (name == null || name.length() == 0) {
			reason[0] = "QueryRC.Bad.Name.Empty";
			return false;
		}
		if (name.length() > 32) {
			reason[0] = "QueryRC.Bad.Name.Long";
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Character.isLetterOrDigit also accepts non-ASCII letters and digits.
			if (!Character.isLetterOrDigit(c) && "-_.".indexOf(c) < 0) {
				reason[0] = "QueryRC.Bad.Name.Chars";
				return false;
			}
		}
		return true;
	}
}
