package auth.sdk;

/**
 * A raw token as the administration data store holds it.
 */
public class RawToken {
    /** "denied" for a disabled token. */
    public String enabled;

    /**
     * The id is fixed at construction; enabled is public and can be changed.
     */
    private String id;

    public RawToken(String id, String enabled) {
	this.id = id;
	this.enabled = enabled;
    }

    public String getID() {
	return id;
    }
}
