package com.sun.opencard.terminal.sunray;

import com.sun.opencard.common.OCFDebug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.TerminalInitException;
import opencard.core.util.HexString;

/**
 * One OCF terminal per Sun Ray session reader, with a single slot 0. A poller thread follows the
 * session manager: a connect allocates the reader and reports an insertion, and a disconnect or
 * die releases it and reports a removal.
 */
public class SunRayCardTerminal 
    extends CardTerminal
    implements Runnable
{
    private static final String SCCS_ID = 
	"@(#)SunRayCardTerminal.java	1.30 02/12/03 SMI";

    private String sessionID;
    private String Xdisplay;
    private String filterKey;
    private String readerName;
    private SunRayReaderHandle	readerHandle;

    private static final long rootUID = 0;

    private Vector sessionListeners = new Vector();

    private static final String sessionManagerHost = "localhost";
    private static final int sessionManagerPort = 7007;
    private Thread sessionMgrPoller = null;
    private volatile boolean sessionMgrPollerRun = true;
    private int sessionMgrPollerTerminateMult = 2; // wait 2*timeout for
    						   // poller to terminate
    private int sessionManagerReadTimeout = 30000;  // in ms => 30 secs
    private int sessionManagerRestartTimeout = 5000; // in ms => 5 secs
    private int sessionManagerReopenTimeout = 5000; // in ms => 5 secs

    /*
     * These are the possible values of the lastCardEvent variable
     * maintained by an instance of this class. The lastCardEvent will be
     * CARD_INSERTED_EVENT or CARD_REMOVED_EVENT accordingly to the last
     * card insertion or removal reported for that reader, so that
     * duplicate events are not passed on.
     */
    static final int CARD_NO_EVENT = 0;
    static final int CARD_INSERTED_EVENT = 1;
    static final int CARD_REMOVED_EVENT = 2;
    /**
     * Indexes lastCardEventS, so it must stay within 0..2. It is changed only while holding
     * lastCardEventLock.
     */
    private int lastCardEvent = CARD_NO_EVENT;
    private Object lastCardEventLock = new Object();
    /**
     * Order must match the CARD_*_EVENT values, which index this array.
     */
    private static final String [] lastCardEventS = {
	"CARD_NO_EVENT",
	"CARD_INSERTED_EVENT",
	"CARD_REMOVED_EVENT"	
    };

    private boolean displayedFeatureList = false;
    /**
     * Flat key/value pairs. The length must stay even, because internalFeatures reads two entries
     * per step.
     */
    private static final String [] features = {
	"display", "true",
	"keyboard", "true",
	"leds", "1",
	"led.0", "green",
	"removable", "true",
	"SPEM", "true"
    };

    private Properties termProps;
    public CardID cardID = null;


    public SunRayCardTerminal(String name, String driverLocation, String type) 
	throws CardTerminalException
    {
	super(name, driverLocation, type);
	// Always throws; terminals are built only by the Properties constructor.
	throw new CardTerminalException("<wrong constructor>");
    }



    /**
     * Creates a new Sun Ray terminal.
     * Input: props - terminal properties
     * Output: a new Sun Ray terminal
     */
    public SunRayCardTerminal(Properties props)
	throws CardTerminalException
    {
	// The factory's sessionCreated fills in these keys.
	super(props.getProperty("readerName"), 
	    props.getProperty("modelName"), 
	    props.getProperty("deviceAddress"));

	// Sun Ray ones
	debug("<init>", props.toString());

	termProps	= props;

	sessionID	= props.getProperty("sessionID"); 
	Xdisplay	= props.getProperty("Xdisplay"); 
	filterKey	= props.getProperty("filterKey"); 
	readerName	= props.getProperty("readerName");

	/* the allocation of the reader on a SRCOM interface is left
	 * until it is required (upon a connect from the session
	 * manager).
	 */
	readerHandle	= new SunRayReaderHandle(readerName);

	// Exactly one slot; every slot check accepts only 0.
	addSlots(1);
    }



    public void open() throws CardTerminalException
    {
	debugRN("open", "");
    }



    public void close() throws CardTerminalException
    {
	debugRN("close", "");

	cardID = null;
    }


    
    /**
     * Check if a card is present in a terminal. The device is only
     * asked if the reader is currently allocated.
     * @param slotNum ID of slot to check. Only slot 0 is valid.
     * @return True if there is a card present in the slot
     * False otherwise
     */
    public boolean isCardPresent(int slotNum) throws CardTerminalException
    {
	boolean present = false;

	if (slotNum != 0) {
	    throw new CardTerminalException("invalid slot: ["+slotNum+"]");
	}

	// we only need to ask the device whether a card is present if
	// our reader is currently allocated to us.
	if (readerHandle.isAllocated()) {
	    int cardState = readerHandle.getCardState();
	    debugRN("isCardPresent", "state: [" + cardState + "] " +
		    " CARD_PRESENT: [" + SRCOM.CARD_PRESENT + "]"); 

	    // CARD_PRESENT is a bit within the reported state.
	    if ((cardState & SRCOM.CARD_PRESENT) != 0) {
		present = true;
	    }
	}

	debugRN("isCardPresent", "returning: ["+ (present ? "true" : "false") +"] " +
		"lastCardEvent: ["+ lastCardEventS[lastCardEvent] +"]");
	return present;
    }



    /**
     * Check if a card is present in slot 0.
     * @return True if there is a card present in the slot
     * False otherwise
     */

    public boolean isCardPresent() throws CardTerminalException
    {
	return isCardPresent(0);
    }



    public Properties internalFeatures(Properties props)
    {
	String fList = new String();
	for (int i = 0; i < features.length; i++) {
	    // ++i consumes the value, so features[i-1] below is the key and i ends on the value index.
	    props.put(features[i], features[++i]);

	    fList += (features[i-1] + " ");

	    // Features are logged only on the first call.
	    if (displayedFeatureList == false) {
		debugRN("internalFeatures", "added feature: [" 
			+ features[i-1] 
			+ "] = [" + features[i] + "]");
	    }
	}

	props.put("Xdisplay", Xdisplay);
	// Result for example: "display keyboard leds led.0 removable SPEM Xdisplay".
	fList += "Xdisplay";
	
        props.put("featureList", fList);

	displayedFeatureList = true;

	return props;
    }



    /**
     * Returns the ID of the card inserted, resetting the card if no
     * ID is cached yet.
     * @param slotNum Slot of the card.
     * @return The CardID of the card.
     * @exception CardTerminalException Thrown if no card is present.
     * @see opencard.core.terminal.CardID
     */
    public CardID getCardID(int slotNum) throws CardTerminalException
    {
	// -1 is passed on as the reset mode.
	return getCardID(slotNum, -1);
    }



    /**
     * Returns the ID of the card inserted, resetting the card if no
     * ID is cached yet.
     * @param slot_num Slot of the card.
     * @param timeout Mode passed on to the card reset.
     * @return The CardID of the card.
     * @exception CardTerminalException Thrown if no card is present.
     * @see opencard.core.terminal.CardID
     */
    public CardID getCardID(int slot_num, int timeout) throws CardTerminalException
    {
	// Local copy, because cardRemoved may clear cardID from another thread between the test and
	// the return.
	CardID id = cardID;	// the card may be removed meanwhile
	if (id == null) {
	    // resetCard clears cardID, so this assignment is what fills the cache again.
	    id = cardID = internalReset(slot_num, timeout);
	}

	return id;
    }



    /**
     * Synchronized so concurrent resets of the one reader do not interleave.
     */
    public synchronized CardID internalReset(int slotNum, int timeout)
        throws CardTerminalException
    {
	if (isCardPresent(slotNum) == false) {
	    throw new CardTerminalException("No card in reader: [" + readerName + "]");
	}

	// atr is null when the reader is not allocated; a CardID is built either way.
	byte[] atr = resetCard(slotNum, timeout);

	if (atr != null) {
	    return new CardID(getSlot(slotNum), atr);
	}
	
	return new CardID(getSlot(slotNum), atr);
    }



    // Reset a card inserted into a given terminal.
    private byte[] resetCard(int slotNum, int mode) 
	throws CardTerminalException
    {
	if (slotNum != 0) {
	    throw new CardTerminalException("invalid slot: ["+slotNum+"]");
	}

	byte [] atr = null;
	// Any reset attempt drops the cached ID, even when the reader is not allocated.
	cardID = null;

	debugRN("resetCard", "readerHandle is: [" 
		+ (readerHandle.isAllocated() ? "" : "de")
		+ "allocated]");

	/* the card can only be reset and its ATR fetched if our
	 * reader is currently allocated to us.
	 */
	if (readerHandle.isAllocated()) {
	    readerHandle.resetCard(mode);
	    atr = readerHandle.getATR(mode);

	    debugRN("resetCard", "ATR: ["+ HexString.hexify(atr) +"]");
	}

	return atr;
    }
    


    /**
     * Sends an APDU to be processed and the resulting response APDU
     * is then returned. The reader must already be allocated.
     *
     * Any error will result in an exception being thrown.
     *
     * @param slotNum Slot to send the APDU to. Only slot 0 is valid.
     * @param apdu The commaand APDU to be sent
     * @param timeout Timeout for the exchange.
     * @return The response APDU.
     * @see opencard.core.terminal.ResponseAPDU
     */
    protected ResponseAPDU internalSendAPDU(int slotNum, CommandAPDU apdu, int timeout)
	throws CardTerminalException
    {
	if (slotNum != 0) {
	    throw new CardTerminalException("invalid slot: ["+slotNum+"]");
	}
	
        if (!readerHandle.isAllocated()) {
	    throw new CardTerminalException("reader not allocated");
	}
 
        byte [] respAPDUBytes = readerHandle.exchange_APDU(apdu.getBuffer(), timeout);
	ResponseAPDU respAPDU = new ResponseAPDU(respAPDUBytes);

	return respAPDU;
    }

    public String getFilterKey() {
	debugRN("getFilterKey", "filterKey: [" + filterKey + "]");
        return filterKey;
    }

    public boolean isClientAuthorized(long thisUID) {
	// Root is always authorized; otherwise thisUID must equal the owner UID read from the
	// session_proc file.
	boolean authorized = thisUID == rootUID;

	// If that lookup throws, only root is authorized.
	long clientUID = rootUID;
	try {
	    clientUID = SunRayCardTerminalFactory.getUIDfromXdisplay(Xdisplay);
	    if (!authorized) {
		authorized = (thisUID == clientUID);
	    }

	} catch (CardTerminalException cte) {
	    debugRN("isClientAuthorized/CardTerminalException", "[" + cte.getMessage() + "]");
	}

	debugRN("isClientAuthorized", "authorized: ["+ (authorized == true ? "true" : "false") +"] " 
		+ "client UID: ["+ thisUID +"] "
		+ "owner UID: ["+ clientUID +"]");

        return authorized;
    }

    public void cardRemoved(int slotNum)
    {
	debugRN("cardRemoved", "lastCardEvent: ["+ lastCardEventS[lastCardEvent] +"]");

	// ignore a removal that was already reported
	synchronized (lastCardEventLock) {
	    if (lastCardEvent == CARD_REMOVED_EVENT) {
		return;
	    }
	    lastCardEvent = CARD_REMOVED_EVENT;

	    // Framework listeners run while this lock is held.
	    super.cardRemoved(slotNum);
	    
	    cardID = null;
	    debugRN("cardRemoved", "slot: ["+ slotNum +"]");
	}
    }



    /**
     * Runs on its own thread so the SRCOM event callback is not held up by releasing the reader.
     */
    public void cardRemovedCallback() 
    {
	postCallbackEvent(CARD_REMOVED_EVENT, null);
    }



    /**
     * The reader is released before the removal is reported. A release failure is logged, and the
     * removal is reported anyway.
     */
    public void cardRemoved() 
    {
	// no need to deallocate a reader if was never allocated.
	if (readerHandle.isAllocated()) {
	    try {
		SunRayCardTerminalFactory.deallocateReader(readerHandle);

	    } catch (CardTerminalException cte) {
		debugRN("cardRemoved/CardTerminalException", "[" + cte.getMessage() + "]");
	    }

	    debugRN("cardRemoved", "termID: ["+ readerHandle.getTermID() +"]");
	}

	cardRemoved(0);
    }



    public void cardInserted(int slotNum)
    {
	debugRN("cardInserted", "lastCardEvent: ["+ lastCardEventS[lastCardEvent] +"]");

	// ignore an insertion that was already reported
	synchronized (lastCardEventLock) {
	    if (lastCardEvent == CARD_INSERTED_EVENT) {
		return;
	    }
	    lastCardEvent = CARD_INSERTED_EVENT;

	    super.cardInserted(slotNum);
	    debugRN("cardInserted", "slot: ["+ slotNum +"]");
	}
    }



    public void cardInsertedCallback(String ip)
    {
	postCallbackEvent(CARD_INSERTED_EVENT, ip);
    }



    public void cardInserted(String ip)
	throws TerminalInitException, CardNotPresentException, TerminalUnavailableException
    {
	// only if we are not already allocated do we allocate the
	// reader.
	if (!readerHandle.isAllocated()) {
	    // might throw TerminalUnavailableException if the reader
	    // cannot be allocated to us
	    SunRayCardTerminalFactory.allocateReader(ip, readerHandle);
	}

	// Reached only if allocation did not throw, so a failed allocation reports no insertion.
	cardInserted(0);
    }


    /*
     * Starts the session manager poller thread if it is not running.
     */
    public void sessionCreated(Properties props) {

	// One poller per terminal; later sessions for the same reader reuse it until it ends and
	// clears this field.
	if (sessionMgrPoller == null) {
	    sessionMgrPoller = new Thread(this);
	    sessionMgrPoller.setDaemon(true);
	    sessionMgrPoller.start();
	} 
    }

    /*
     * Session destruction is ignored.
     */
    public void sessionDestroyed(Properties props) {
    }


    /**
     * Registers a factory to be notified of session events.
     */
    public void addSessionListener(SunRayCardTerminalFactory stf) {
	synchronized (sessionListeners) {
	    sessionListeners.add(stf);
	}
    }

    /**
     * Unregisters a factory from session events.
     */
    public void removeSessionListener(SunRayCardTerminalFactory stf) {
	synchronized (sessionListeners) {
	    sessionListeners.remove(stf);
	}
    }

    /*
     * Passes a session event on to all registered factories.
     */
    private void callSessionListener(Properties props) {
	synchronized(sessionListeners) {
	    for (Enumeration ev = sessionListeners.elements(); ev.hasMoreElements(); ) {
		SunRayCardTerminalFactory sl = (SunRayCardTerminalFactory)ev.nextElement();
		sl.sessionEvent(props);
	    }
	}
    }



    /*
     * Asks the session manager poller thread to stop and waits for it
     * to terminate.
     */
    public void stopSMthread() {
	// The field is volatile, so the poller sees this at its next outer loop test.
	sessionMgrPollerRun = false;

	if (sessionMgrPoller == null) {
	    return;	// possibly this is because the connection we have to the
			// the session manager was broken.
	}

	try {
	    // wait 2 times sessionManagerReadTimeout for the poller to
	    // notice and terminate
	    synchronized (this) {
		if (sessionMgrPoller != null) {	// it may have ended meanwhile
		    // The wait is bounded at 2 * 30000 = 60000 ms and returns after that even if the
		    // poller is still running.
		    this.wait(sessionMgrPollerTerminateMult*sessionManagerReadTimeout);
		}
	    }

	} catch (InterruptedException ie) {
	    debugRN("stopSMthread/InterruptedException", "["+ ie.getMessage() +"]");
	}
    }



    /*
     * Polls the local session manager for session events of our
     * session and turns them into card events.
     */
    public void run() {

	// Each pass opens a fresh connection and rejoins the session.
	while(sessionMgrPollerRun) {
	    Socket sessionMgrSocket = null;
	    try {
		debugRN("<run>/start", "opening connection to session manager on: [" 
			+ sessionManagerHost + ":" + sessionManagerPort + "]");

		// open a connection to the Session Manager running.
		sessionMgrSocket = new Socket(sessionManagerHost, sessionManagerPort);
		// Without data for 30 s, readLine throws InterruptedIOException, which the inner handler
		// treats as a timeout.
		sessionMgrSocket.setSoTimeout(sessionManagerReadTimeout);
		debugRN("<run>/socket_open", "trying to join session: [" + sessionID + "]");

		BufferedWriter sessionMgrWriter = new BufferedWriter(new OutputStreamWriter(
									    sessionMgrSocket.getOutputStream(), "8859_1"));
		// Protocol: send "join <sessionID>" as one line; the first reply must start with
		// "OK/join", and later lines are disconnect, connect <ip> or die.
		sessionMgrWriter.write("join " + sessionID);
		sessionMgrWriter.newLine();
		sessionMgrWriter.flush();

		// get the response from the Session Manager
		BufferedReader sessionMgrReader = new BufferedReader(new InputStreamReader(
											   sessionMgrSocket.getInputStream(), "8859_1"));
		boolean joinedSession = false;
		String responseFromSessionMgr;

		// This loop exists so a read timeout can go back to reading the same connection.
		while (true) {
		    try {
			while ((responseFromSessionMgr = sessionMgrReader.readLine()) != null) {
			    debugRN("<run>/sessionmgr", "session manager says: [" + responseFromSessionMgr + "]");

			    if (joinedSession == false) {
				if (responseFromSessionMgr.startsWith("OK/join")) {
				    joinedSession = true;
				    debugRN("<run>/join", "joined session");

				} else {
				    debugRN("<run>/join", "error joining session: [" + responseFromSessionMgr + "]");
				    // Leaves the read loop; the socket is then closed and the connection
				    // restarted.
				    break;
				}

			    } else { // joinedSession == true
				// All events share the one termProps object: "event" is overwritten for each
				// message, and listeners receive this same instance.
				Properties props = termProps;
				if (responseFromSessionMgr.startsWith("disconnect")) {
				    props.setProperty("event", "SessionDisconnect");
				    callSessionListener(props);

				    // the session was disconnected from
				    // the terminal, so release the reader
				    cardRemoved();

				} else if (responseFromSessionMgr.startsWith("connect")) {
				    String clientHost = null;
				    StringTokenizer st;

				    try {
					st = new StringTokenizer(responseFromSessionMgr);
					st.nextToken();  // skip the "connect"
					// The second token is the terminal IP, which allocateReader maps to a termID.
					clientHost = st.nextToken();

				    } catch (NoSuchElementException nsee) {
					debugRN("<run>/connect/NoSuchElementException", "malformed session manager response");
				    }

				    if (clientHost == null) {
					debugRN("<run>/connect", "no termIP from session manager");

				    } else {
					props.setProperty("event", "SessionConnect");
					callSessionListener(props);

					try {
					    // On CardNotPresentException the handle is registered but not marked
					    // allocated, no insertion is reported, and polling goes on.
					    cardInserted(clientHost);

					} catch (CardNotPresentException cnpe) {
					    debugRN("<run>/connect/CardNotPresentException (ignored)", "["+ cnpe.getMessage() +"]");

					} catch (TerminalInitException tie) {
					    // unable to allocate reader to
					    // this session.
					    debugRN("<run>/connect/TerminalInitException", "["+ tie.getMessage() +"]");
					    // Failing to initialise the reader ends the poller for good, unlike
					    // TerminalUnavailableException, which only reconnects.
					    sessionMgrSocket.close();
					    cardRemoved();
					    props.setProperty("event", "SessionExit");
					    callSessionListener(props);
					    wakeupSMwaiters();
					    return;

					} catch (TerminalUnavailableException tue) {
					    // reader could not be allocated
					    // to this session; restart the
					    // connection.
					    debugRN("<run>/connect/TerminalUnavailableException (restart SM connection)", "["+ tue.getMessage() +"]");
					    sessionMgrSocket.close();
					    // The next readLine on this closed socket throws, so the outer IOException
					    // handler runs and a fresh connection is opened after
					    // sessionManagerReopenTimeout.
					    sessionMgrSocket = null;
					}
				    }

				} else if (responseFromSessionMgr.startsWith("die")) {
				    // close socket here just so no
				    // socket is still alive after the
				    // session has died.
				    sessionMgrSocket.close();
				    // cardRemoved already released the reader, so deallocateReader below returns
				    // at once unless that release failed.
				    cardRemoved();
				    props.setProperty("event", "SessionExit");
				    callSessionListener(props);
				    try {
					SunRayCardTerminalFactory.deallocateReader(readerHandle);

				    } catch (CardTerminalException cte) {
					debugRN("<run>/die/CardTerminalException", "["+ cte.getMessage() +"]");
				    }
				    wakeupSMwaiters();
				    // Returns without looking at sessionMgrPollerRun and without the reopen sleep;
				    // the poller is finished.
				    return;

				} else { 	// joinedSession == true
				    debugRN("<run>/bad_sessionmgr_msg", "unknown response from session manager: [" 
					    + responseFromSessionMgr + "]");
				}
			    }
			}

			// end-of-file on the socket, so close it and
			// spin back to reopen the connection.
			sessionMgrSocket.close();
			// Cleared so the timeout handler below does not resume reading on a closed socket.
			sessionMgrSocket = null;
			debugRN("<run>/EOF on socket", "closing connection to session manager");

		    } catch (InterruptedIOException iie) {
			// a read timeout; keep reading as long as the
			// connection is still open.
			if (sessionMgrSocket != null) {
			    // On a read timeout with the connection still open, reading resumes. Otherwise
			    // control falls through to the restart sleep.
			    continue;
			}
		    }

		    // Together with the outer reopen sleep, this gives 5 s + 5 s = 10 s between losing a
		    // connection and rejoining.
		    localSleep(sessionManagerRestartTimeout);
		    break;
		}

	    } catch (IOException ioe) {
		debugRN("<run>/IOException", "["+ ioe.getMessage() +"]");
		if (sessionMgrSocket != null) {
		    try {
			sessionMgrSocket.close();
		    } catch (IOException e) {
		    }
		}
	    }

	    localSleep(sessionManagerReopenTimeout);
	}

	// Reached only once sessionMgrPollerRun is false.
	wakeupSMwaiters();
    }



    /**
     * Marks the poller thread as terminated and wakes up threads
     * waiting in stopSMthread().
     */
    private void wakeupSMwaiters() {
	debugRN("wakeupSMwaiters", "Session Manager monitor thread has terminated");
	// Clearing this lets sessionCreated start a new poller and lets stopSMthread skip waiting.
	sessionMgrPoller = null;
	synchronized(this) {
	    // Notifies under the monitor that stopSMthread waits on.
	    this.notifyAll();
	}
    }



    private void localSleep(int millis) {
	try {
	    Thread.sleep(millis);

	} catch (InterruptedException ie) {
	    // The interrupt is logged and swallowed; the caller carries on as if the full sleep had
	    // passed.
	    debug("localSleep", "Fitfull Sleep!");
	    ie.printStackTrace();
	}
    }



    /**
     * Handles a card event asynchronously in a new daemon thread.
     */
    private void postCallbackEvent(int event, String ip) {
	// Each event gets its own thread, so events may run at the same time; cardInserted and
	// cardRemoved serialise on lastCardEventLock.
	SunRayDeferredEventHandler sedh = new SunRayDeferredEventHandler(this, event, ip);
	Thread edeht = new Thread(sedh);
	edeht.setDaemon(true);
	edeht.start();
    }



    private void debugRN(String method, String message) {

	debug(method+"("+ readerName +")", message);
    }



    private void debug(String method, String message) {
	try {
	    OCFDebug.debugln("SunRayCardTerminal: "
			     + "<" + method + "> "
			     + message);

	} catch (Exception e) {
	    // debugging failures are ignored
	}
    }



    public String getReaderName() {
	return readerName;
    }
}
