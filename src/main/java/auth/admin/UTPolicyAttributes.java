package auth.admin;

/**
 * The system policy flags, as last read by Admin.getPolicyAttributes().
 */
public class UTPolicyAttributes {
	/**
	 * Package-private, so only auth.admin code sets it. It stays false until
	 * Admin.getPolicyAttributes() runs.
	 */
	static boolean multiheadEnabled = false;

	public static boolean isMultiheadEnabled() {
		return multiheadEnabled;
	}
}
