package com.sun.opencard.terminal.sunray;

import com.sun.opencard.common.OCFDebug;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.TerminalInitException;
import opencard.core.util.HexString;

/**
 * This class models the Sun Ray COM device interface. Methods in this
 * class are meant to be as direct of a mapping to native methods in C
 * as is possible. Robust argument checking should be done in the
 * OpenCard SunRayCardTerminal* classes.
 */
public class SRCOM {

    private static final String SCCS_ID = "@(#)SRCOM.java	1.11 02/12/03 SMI";

    /* events returned to the event listener */
    public static final int EVENT_UNKNOWN	= 0;
    public static final int EVENT_NEW_READER	= 1;
    public static final int EVENT_READER_GONE	= 2;
    public static final int EVENT_CARD_INSERTED	= 3;
    public static final int EVENT_CARD_REMOVED	= 4;
    /**
     * Indexed by the EVENT_ values, e.g. SRCOMeventS[3] is "EVENT_CARD_INSERTED"; keep both in
     * step.
     */
    public static final String[] SRCOMeventS = { "EVENT_UNKNOWN",
					 	  "EVENT_NEW_READER",
						  "EVENT_READER_GONE",
						  "EVENT_CARD_INSERTED",
						  "EVENT_CARD_REMOVED" };

    /* card state flag returned by getCardState() */
    public static final int CARD_PRESENT = (1<<0);

    /* reset modes for calls to SRCOM.getATR() */
    public static final int RESET_CARD = (1<<0);

    /* timeout modes for APDU exchanges */
    public static final int TIMEOUT_IMMEDIATE = -1;
    public static final int NO_TIMEOUT = 0;


    /**
     * All members are static; no instance is made.
     */
    private SRCOM() {
    }



    /**
     * This should comlete the initialization of the SRCOM interface
     * library. 
     *
     * @param sel A SRCOMeventListener to be notified of reader events.
     * @param libName Path of the native library to load.
     * @param initLibName Library name passed on to the native
     * initialization.
     * @exception TerminalInitException Thrown if the Sun Ray
     * initialization cannot be performed.
     */
    public static void init(SRCOMeventListener sel, String libName, String initLibName)
	throws TerminalInitException
    {
	try {
	    // System.load needs an absolute path; a link failure becomes TerminalInitException with
	    // the same message.
	    System.load(libName);
	} catch (UnsatisfiedLinkError ule) {
	    throw new TerminalInitException(ule.getMessage());
	}
	debug("init", "loaded library: [" + libName + "]");

	try {
	    // Rethrown with the message only, so the native stack trace is lost.
	    initN(sel, initLibName);

	} catch (TerminalInitException pe) {
	    // propogate specific failure message up from native code
	    throw new TerminalInitException(pe.getMessage());
	}

	debug("init", "loaded library: [" + initLibName + "]");
    }



    /**
     * Allocates the Sun Ray reader with the given name and returns a
     * handle for it.
     * 
     * @param readerName Name of the Sun Ray reader.
     */
    public static SRCOMreaderHandle allocate(String readerName)
	throws TerminalInitException, CardNotPresentException
    {
	// The native long handle is wrapped, and every per-reader call passes the wrapper back.
	return new SRCOMreaderHandle(allocateN(readerName));
    }



    /**
     * Deallocates the reader identified by the given handle.
     * 
     * @param SRCOMreaderHandle A unique identifier for the Sun Ray reader.
     * @exception CardTerminalException Thrown if the Sun Ray
     * reader cannot be deallocated.
     */
    public static void deallocate(SRCOMreaderHandle srh)
	throws CardTerminalException
    {
	deallocateN(srh.getHandle());
    }



    /**
     * This returns the ATR associated with the reader, as reported by
     * the native layer.
     *	 
     * @param SRCOMreaderHandle A unique identifier for the Sun Ray reader.
     * @param mode Reset mode (0 - do not reset, RESET_CARD -
     * reset card before fetching ATR).
     * @exception CardTerminalException Thrown if no ATR is available
     * or its format is invalid.
     */
    public static byte [] getATR(SRCOMreaderHandle srh, int mode)
	throws CardTerminalException
    {
	// The ATR comes back as hex text; null means none, which is thrown, not returned.
	String atrHex = getATRN(srh.getHandle(), mode);

	if (atrHex == null) {
	    String d = "no ATR available";
	    debug("getATR", d);
	    throw new CardTerminalException(d);
	}


	/* ensure hex representation is valid */
	byte [] atr;
	try {
	    // A parse failure is reported as CardTerminalException, so callers see only terminal
	    // exceptions.
	    atr = HexString.parseHexString(atrHex);

	} catch (NumberFormatException nfe) {
	    String d = "invalid ATR format: [" + atrHex + "]";
	    debug("getATR", d);
	    throw new CardTerminalException(d);
	}


	return atr;
    }


    /**
     * This exchanges an byte array for a corresponding reponse from
     * the Sun Ray reader. Calling exchange_APDU() will proceed as
     * follows:
     *
     * - Convert command array to hexified string.
     *
     * - Call native exchangeAPDUN that exchanges data from reader
     *
     * Any error will result in an exception being thrown.
     *
     * @param SRCOMreaderHandle A unique identifier for the Sun Ray reader.
     * @param byte[] the command to be sent to the reader for processing.
     * @param timeout Timeout passed to the native layer
     * (TIMEOUT_IMMEDIATE, NO_TIMEOUT or a value in msec).
     *
     * @exception CardTerminalException Thrown if the Sun Ray
     * reader cannot send APDUs (or if no response is available).
     */
    public static byte[] exchange_APDU(SRCOMreaderHandle srh, byte[] apdu, int timeout)
	throws CardTerminalException 
    {
	// The command goes as lowercase hex without separators, e.g. {0x00, (byte)0xA4} gives "00a4";
	// a null apdu throws before the native call.
	String response = exchangeAPDUN(srh.getHandle(), byteToHexASCII(apdu), timeout);
	if (response == null) {
	    throw new CardTerminalException("no response APDU available");
	}

	debug("exchange_APDU", "sendAPDU: [" + byteToHexASCII(apdu) + "] "
	      + "recvAPDU: [" + response + "]");

   	return HexString.parseHexString(response);
    }


    /**
     * This returns the state of the card in the reader, as queried
     * through the native getCardStateN().
     *
     * @param SRCOMreaderHandle A unique identifier for the Sun Ray reader.
     * @param stateFlags The state flag.
     * @exception CardTerminalException Thrown if the Sun Ray
     * reader cannot be asked for state.
     */
    public static int getCardState(SRCOMreaderHandle srh, int stateFlags)
	throws CardTerminalException
    {
	// The result holds flag bits, e.g. the card is present when (state & CARD_PRESENT) != 0.
	return getCardStateN(srh.getHandle(), stateFlags);
    }


    /**
     * This simply passes the controlCode and attr to the associated
     * native routine.
     *
     * @param SRCOMreaderHandle A unique identifier for the Sun Ray reader.
     * @param controlCode A code specifying the control to perform.
     * @param attr An argument specific to the control code.
     * @exception CardTerminalException Thrown if the Sun Ray
     * device can not be controlled.
     */
    public static void cardControl(SRCOMreaderHandle srh, int controlCode, int attr)
        throws CardTerminalException
    {
	cardControlN(srh.getHandle(), controlCode, attr);
    }




    /***************************************************************************
     *		Private methods
     ***************************************************************************/


    /**
     * Converts a byte array to a lowercase hex ascii string with no
     * separators between bytes.
     */
    private static String byteToHexASCII(byte [] b)
	throws CardTerminalException
    {
	if (b == null) {
	    throw new CardTerminalException("input byte array is null");
	}

	// hexify it
	StringBuffer hexBuf = new StringBuffer(512);
	// The capacity is only a starting size; longer input grows the buffer.
	for (int i = 0; i < b.length; i++) {
	    // The shift sign-extends a negative byte, so the mask keeps just the high nibble, e.g.
	    // (byte)0xA4 >> 4 is -6, and & 0x0F gives 0xA, printed as 'a'.
	    hexBuf.append(toHexChar((b[i] >> 4) & 0x0F));
	    hexBuf.append(toHexChar(b[i] & 0x0F));
	}
	return hexBuf.toString();
    }


    /**
     * Conversion to 4 hex bits contained in an int. 
     */
    private static char toHexChar(int i) {
	// '?' only for values from 16 up, which the masking above rules out.
	char nibble = '?';
	if (i < 0xa) {
	    nibble = (char)(i + '0');
	} else if (i < 0x10) {
	    nibble = (char)(i - 0xa + 'a');
	}
	return nibble;
    }



    /*
     * Call out to OCFDebug mechanism to print debugging messages.
     */
    private static void debug(String method, String message) {
	// Any exception from debug output is swallowed, so logging never fails a card operation.
	try {
	    OCFDebug.debugln("SRCOM: "
			     + "<" + method + "> "
			     + message);
	} catch (Exception e) {
	}
    }



    /*
     * Native methods which are within the *N() routines are simply
     * taken and applied in the underlying C shim layer. Errors occur
     * and exceptions are thrown in the *N() methods as needed.
     */
    public static native void initN(SRCOMeventListener sel, String initLibName)
	throws TerminalInitException;

    public static native long allocateN(String readerName)
	throws TerminalInitException, CardNotPresentException;

    public static native void deallocateN(long readerHandle)
	throws CardTerminalException;


    public static native String getATRN(long readerHandle, int mode)
	throws CardTerminalException;

    public static native String exchangeAPDUN(long readerHandle, String apduString, int timeout)
	throws CardTerminalException;

    public static native int getCardStateN(long readerHandle, int stateFlags)
	throws CardTerminalException;

    public static native void cardControlN(long readerHandle, int controlCode, int attr)
	throws CardTerminalException;
}
