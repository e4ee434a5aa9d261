package auth.sdk;

import java.util.Hashtable;

/**
 * The authentication manager's handle on one terminal, handed in to
 * the modules and their clients.
 */
public interface AccessControl {
    public boolean isGroupManagerEnabled();

    public Integer getAuthPort();

    public void cleanUpOnRedirect();

    public void redirect(Hashtable message, boolean trusted);

    public String mapModuleToGlobalName(String name);

    public String getDefaultSessionHost();

    /**
     * An int here, while getAuthPort returns an Integer, which can be null.
     */
    public int getDefaultSessionPort();

    public String getServiceStartCommand(String sessionType);

    public void send(String command, Hashtable attrs);

    public boolean connect(String reason);

    public void disconnect(String reason);
}
