package com.sun.opencard.terminal.sunray;

/**
 * This provides the interface needed for a caller of the SRCOM
 * interface to listen for events.
 */
public interface SRCOMeventListener {

    /**
     * Receives each event SRCOM reports, together with the terminal and reader it concerns.
     */
    public void SRCOMevent(int event, String termID, String termIP, String SRCOMreaderName);

}
