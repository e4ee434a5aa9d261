package com.sun.opencard.terminal.sunray;

/**
 * Wraps the native handle of an allocated SRCOM reader.
 */
public class SRCOMreaderHandle {

    private static final String SCCS_ID = "@(#)SRCOMreaderHandle.java	1.4 02/04/24 SMI";

    /**
     * Set only by the constructor and never changed, so getHandle always returns the value given
     * there.
     */
    private long SRCOMhandle;

    /**
     * Constructs a new SRCOMreaderHandle.
     */
    public SRCOMreaderHandle(long h) {
	SRCOMhandle = h;
    }

    /**
     * Return the native handle used when calling the SRCOM native
     * methods.
     */
    public long getHandle()
    {
	return SRCOMhandle;
    }
}
