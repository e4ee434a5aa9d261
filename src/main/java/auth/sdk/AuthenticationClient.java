package auth.sdk;

import java.util.Hashtable;

/**
 * The per-token client that a module hands to the authentication manager.
 */
public interface AuthenticationClient {
    public String getLocalName();

    public String getGlobalName();

    public String getModuleName();

    public String getSessionManagerId();

    public String getServiceInitCommand();

    public boolean connReq(Hashtable attrs);

    /**
     * @return false when the client is done and is to be closed
     */
    public boolean message(String command, Hashtable attrs);

    /**
     * Per the contract on message, close follows once message returns false.
     */
    public void close();
}
