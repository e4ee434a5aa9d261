package auth.sdk;

import java.util.Hashtable;

/**
 * An authentication module, loaded by the authentication manager.
 */
public interface Authentication {
    /**
     * isMyTokenType may change the attrs table it is given, as StartxlationSession does with
     * "type".
     */
    public String getName();

    public String getVersion();

    /**
     * @return a client for the token, or null when the module is not interested
     */
    public AuthenticationClient isMyTokenType(Hashtable attrs, AccessControl access);
}
