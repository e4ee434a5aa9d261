/*
 * STAND-IN: the product's group manager, which knows on which server of
 * a failover group each token's session lives.  Here its answers come
 * from the configuration: a line "gm.<token> = ip:trusted:lastSeen".
 */
package auth.utauthd;

public class GroupManager {
    /**
     * @return "" when the token stays on this server, else "ip:trusted:lastSeen"
     */
    public static String whichServer(String ctoken, String itoken, String ipa, String hint) {
	return Configuration.get("gm." + ctoken, "");
    }
}
