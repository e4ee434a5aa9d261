/*
 * Redirects a terminal to another authentication server when a token is inserted there. The
 * factory builds an instance, and the caller then hands each event to isMyTokenType. That method
 * skips non-insert and redirect-caused events. It asks GroupManager.whichServer where the token
 * belongs and parses the answer. It then clears the terminal's state before redirecting it, and
 * returns a ServerSelectClient to claim the token. A null return means the module does not handle
 * the event.
 */
package auth.module.ServerSelect;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.utauthd.Configuration;
import auth.utauthd.GroupManager;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class ServerSelect implements Authentication {

	private String instanceName = null;
	private static String version = new String("@(#) ServerSelect.java 1.13" + "@(#)");
	private static String name = new String("ServerSelect");

	public static Authentication getAuthenticationObject(
	    String name ,
	    String args
	) {
    
	    Log.debug("ServerSelect: HELLO!");
		ServerSelect serverSelect = new ServerSelect(name, args);
		return serverSelect;
	}

	public ServerSelect() {
	}

	private static void usage(String err) {

		System.exit(1);
	}

	public ServerSelect(String name, String args) {
		instanceName = name;
	}

	public String getName () {
		// Returns a new String built from the instance name, not the stored reference.
		return new String(instanceName);
	}

	public String getVersion() {

		// A "%A%" placeholder is reported as "Development".
		if (version.equals("%A%"))
			version = "Development";

		return version;
	}

	public AuthenticationClient isMyTokenType(
		Hashtable attrib,
		AccessControl access) {

		String value;
		String cause;
		String ipa;
		String type;
		String id;
		String rawType;
		String rawId;
		Hashtable message = new Hashtable();
		ServerSelectClient client;
		String ctoken;
		String itoken;
		String where;
		StringTokenizer st;
		String authipa;
		boolean isTrusted;
		long lastseen;

		// Without the group manager there is nothing to ask, so every event is declined.
		if (access.isGroupManagerEnabled() == false) {
			return null;
		}

		value = (String) attrib.get("event");
		cause = (String) attrib.get("cause");
		ipa = (String) attrib.get("terminalIPA");

		// Only inserts with a cause other than a redirect are handled.
		if (!value.equals("insert") ||
		    cause == null ||
		    cause.equals("redirect")) {

			return null;
		}

		// Get tokenType & tokenId.

		type = (String) attrib.get("type");
		// Missing attributes get fixed defaults, so both tokens are always built from non-null
		// parts.
		if (type == null)
			type = "noType";

		id = (String) attrib.get("id");
		if (id == null)
			id = "noId";

		// Constant user token.

		ctoken = type + "." + id;

		// Index of event.

		rawType = (String) attrib.get("rawType");
		// With no raw attributes, the index token equals the constant token.
		if (rawType == null) 
			rawType = type;

		rawId = (String) attrib.get("rawId");
		if (rawId == null)
			rawId = id;

		itoken = rawType + "." + rawId;

		Log.debug("ServerSelect: isMyTokenType: " +
		    "type=" + type + ", " +
		    "id=" + id);

		// Check with Group Manager for server to authenticate with.

		where = GroupManager.whichServer(
			ctoken,
			itoken,
			ipa,
			"");

		Log.notice("whichServer " + ctoken + ": " + where);
		// An empty answer means no server was chosen, so the event is declined.
		if (where.length() == 0)
			return null;

		message.put("realType", type);
		message.put("realId", id);

		// format is ipAddress:trusted:lastSeen

		st = new StringTokenizer(where, ":");
		// Expects three colon-separated fields: a missing field throws NoSuchElementException, and
		// a non-numeric last-seen value throws NumberFormatException.
		authipa = st.nextToken();
		message.put("authipa", authipa);
		// Boolean.valueOf is false for anything except "true", ignoring case.
		isTrusted = (Boolean.valueOf(st.nextToken())).booleanValue();
		lastseen = (Long.valueOf(st.nextToken())).longValue();

		// For example, with a keep-alive interval of 20 and a last-seen value of 90, 90 exceeds
		// 60, so the host loses trust.
		if (lastseen > (3 * Configuration.getGMKeepAliveInterval())) {
			Log.notice("Host " + authipa +
			    " is un-communicative, treating it as untrusted..");
			isTrusted = false;
		}
		message.put("authport", access.getAuthPort().toString());

		// Local state is cleared before redirect runs.
		access.cleanUpOnRedirect();
		access.redirect(message, isTrusted);

		Log.debug("At end of Worker.redirect: " + message);

		// Return an instance of the client class to indicate success.

		client = new ServerSelectClient(access, this, ctoken);
		if (client == null)
			return null;

		Log.debug(instanceName + ": accept " + type + "." + id);
		return client;
	}
}
