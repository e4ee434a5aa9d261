/*
 * Holds parameter key names as public static string fields, read through the class without an
 * instance.
 */
package auth.protocol;

public final class RegisterKeys {
    public static String authKey = "auth";
    public static String usernameKey = "username";
    public static String tokenSetKey = "tokenSet";
    public static String quickloginKey = "quicklogin";
    public static String subCauseKey = "subcause";
    public static String doAmghKey = "doamgh";
}
