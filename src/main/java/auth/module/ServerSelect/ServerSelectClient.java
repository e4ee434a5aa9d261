/*
 * Stands for a token accepted by the server-selection module once its terminal has been
 * redirected. It keeps the access control, the owning module and a local name, whose global form
 * comes from access.mapModuleToGlobalName. It accepts every connection request, handles no
 * messages, supplies no init command and reports the default session host and port.
 */
package auth.module.ServerSelect;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.util.Hashtable;

public final class ServerSelectClient implements AuthenticationClient {

	private AccessControl access;

	private String myTokenType = null;
	private String myTokenId = null;
	private String localName;
	private String globalName;
	private Authentication module;

	ServerSelectClient(
	    AccessControl access,
	    Authentication module,
	    String name) {

		this.access = access;
		this.module = module;
		localName = name;
		globalName = access.mapModuleToGlobalName(localName);
	}

	public String getLocalName() {
		return localName;
	}

	/**
	 * The global name is recomputed here so it always matches the local name.
	 */
	public void setLocalName(String name) {
		localName = name;
		globalName = access.mapModuleToGlobalName(localName);
	}

	public String getGlobalName() {
		return globalName;
	}

	public String getModuleName () {
		return module.getName();
	}

	/**
	 * Joins host and port with a colon, for example "host:7009".
	 */
	public String getSessionManagerId() {
		return (access.getDefaultSessionHost() + ":" +
		    access.getDefaultSessionPort());
	}

	public String getServiceInitCommand() {
		return null;
	}

	public boolean connReq(Hashtable attrib) {
		return true;
	}

	/**
	 * Every command is reported as not handled.
	 */
	public boolean message(String cmd, Hashtable attrib) {
		return false;
	}

	public void close() {
		Log.notice("ServerSelectClient.close");
	}
}
