package com.sun.opencard.terminal.sunray;

import opencard.core.terminal.CardTerminalException;

/**
 * Wraps an SRCOM reader handle together with its terminal's ID and IP.
 */
public class SunRayReaderHandle {

    static private final String SCCS_ID =
        "@(#)SunRayReaderHandle.java\t1.6 02/04/24 SMI";

    private String termIP = null;
    private String termID = null;
    SRCOMreaderHandle SRCOMrh = null;
    private String readerName = null;
    /**
     * This class only stores the flag; nothing here checks it before talking to the reader.
     */
    boolean  allocated = false;
    
    /**
     * Card state bit reported when a card is present.
     */
    public static final int CARD_PRESENT = 1;
    
    /**
     * The magic number for resetting a card
     */
    public static final int RESET_CARD = 1;

    /**
     * Only the reader name is set; terminal ID, IP and SRCOM handle stay null until their setters
     * are called.
     */
    public SunRayReaderHandle(String readerName) {
        this.readerName = readerName;
    }

    /* 
     * returns the terminal ID as a string of the form "xxxxxxxxxxx"
     * @return String
     */

    public String getTermID() {
        return termID;
    }

    /*
     * sets the terminal ID
     * @param String
     */
    
    public void setTermID(String termID) {
        this.termID = termID;
    }

    /* 
     * returns the terminal IP address as a string of the form
     * like "xxx.xxx.xxx.xxx"
     * @return String
     */

    public String getTermIP() {
        return termIP;
    }

    /* 
     * sets the terminal IP address as String
     * @param String
     */

    public void setTermIP(String termIP) {
        this.termIP = termIP;
    }
    
    /* 
     * get the corresponding SRCOM reader handle 
     */

    public  SRCOMreaderHandle getSRCOMreaderHandle() {
        return SRCOMrh;
    }

    /* 
     * set the SRCOM reader handle 
     */

    public void setSRCOMreaderHandle(SRCOMreaderHandle srcomReaderHandle) {
        this.SRCOMrh = srcomReaderHandle;
    }

    /**
     * Return the name
     *
     * @return the reader name of this instance in string format
     */
    public String getReaderName() {
        return this.readerName;
    }

    /*
     * Set the reader name
     */
    public void setReaderName(String readerName) {
        this.readerName = readerName;
    }
    
    /*
     * Set the allocated status to true.
     */
    public void allocate() {
        this.allocated = true;
    }

    /*
     * Set the allocated status to false.
     */
    public void deallocate() {
        this.allocated = false;
    }
    /**
     * Report the allocated status. 
     *
     * @return true or false
     */
    public boolean isAllocated() {
        return this.allocated;
    }
    
    /**
     * Reads the ATR byte array from a card.
     *
     * @return A byte array containing the ATR.
     * @exception CardTerminalException if the ATR can't be read
     */
    public byte[] getATR()
        throws CardTerminalException{
        // Overloads without a timeout pass -1 to SRCOM; getATR, exchange_APDU, getCardState and
        // cardControl all follow this.
        return getATR(-1);
    }

    /**
     * Reads the ATR byte array from a card.
     *
     * @param timeout Timeout in milliseconds
     * @return A byte array containing the ATR.
     * @exception CardTerminalException if the ATR can't be read
     */
    public byte[] getATR(int timeout)
        throws CardTerminalException{

        // All SRCOM calls go through SRCOMrh, which is null until setSRCOMreaderHandle has been
        // called.
        return SRCOM.getATR(SRCOMrh, timeout);
    }

    public byte[] exchange_APDU(byte[] input)
        throws CardTerminalException {
        return exchange_APDU(input, -1);
    }

    public byte[] exchange_APDU(byte[] input, int timeout)
        throws CardTerminalException {
        return SRCOM.exchange_APDU(SRCOMrh, input, timeout);
    }

    public int getCardState() throws CardTerminalException {
        return getCardState(-1);
    }

    /**
     * Maps SRCOM's status onto this class's constants: the result is either 0 or CARD_PRESENT, and
     * any other SRCOM bits are dropped.
     */
    public int getCardState(int timeout) throws CardTerminalException {
        int SRCOMstatus;
        int status = 0;

        SRCOMstatus = SRCOM.getCardState(SRCOMrh, timeout);
        // SRCOM reports card presence in bit 1
        if ((SRCOMstatus & SRCOM.CARD_PRESENT) != 0) {
            status |= CARD_PRESENT;
        }
        return status;
    }

    public void cardControl(int control) throws CardTerminalException {
        cardControl(control, -1);
    }
    
    /**
     * Only the RESET_CARD bit of control is translated to SRCOM's reset bit. Other bits are
     * ignored, and SRCOM is still called with ctrl 0 when none match.
     */
    public void cardControl(int control, int timeout) throws CardTerminalException {
        int ctrl = 0;
        if ((control & RESET_CARD) !=0) {
            // SRCOM reset control bit
            ctrl |= SRCOM.RESET_CARD;
        }
        SRCOM.cardControl(SRCOMrh, ctrl, timeout);
    }
    
    public void resetCard() throws CardTerminalException {
        resetCard(-1);
    }
    
    public void resetCard(int timeout) throws CardTerminalException {
        cardControl(RESET_CARD, timeout);
    }
    
}
