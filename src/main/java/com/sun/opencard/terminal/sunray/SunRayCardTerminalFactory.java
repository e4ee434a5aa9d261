package com.sun.opencard.terminal.sunray;

import com.sun.opencard.common.OCFDebug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

/**
 * Via event advisories, this class maintains information about
 * the user's 'session', and instantiates one SunRayCardTerminal
 * instance for that session's reader.
 *
 * In order to determine that an X display is created by the Sun Ray server,
 * there needs to be a file in the directory
 * /var/opt/SUNWut/displays/, whose name is a number like "18",
 * containing a SESSION entry.
 * Be sure and use the prefix ":" when looking for "Xdisplay" fields.
 */

public class SunRayCardTerminalFactory
implements CardTerminalFactory, SRCOMeventListener {
    static private final String SCCS_ID =
        "@(#)SunRayCardTerminalFactory.java\t1.21 02/12/03 SMI";

    /**
     * Store references to all the CT instances for a given name.
     */
    static private Hashtable terminalsByName = new Hashtable();

    /**
     * Table to quickly lookup termIDs by termIP.
     */
    static private Properties terminalsByID = new Properties();

    /**
     * handles are stored by termID
     */
    static private Hashtable handlesByID = new Hashtable();

    /**
     * The base name of all Sun Ray smart card terminals.
     */
    static private String readerBaseName = "SunRayDTU";
  
    /**
     * The model name of all Sun Ray smart card terminals.
     */
    static private String modelName = "SunRayDTU Internal Reader";

    /**
     *  Base name of the card device instances
     */
    static private String deviceBaseName = "DTU@";

    /**
     * Because we don't support multiple card devices
     * per reader, hardcode the card device instance to zero.
     */
    static private String deviceInstance= "0";

    /**
     * event string for session created
     */
    static final public String SunRay_CTevent_SessionCreated =
        "SessionCreated";

    /**
     * event string for session destroyed
     */
    static final public String SunRay_CTevent_SessionDestroyed =
        "SessionDestroyed";

    /**
     * event string for session exit
     */
    static final public String SunRay_CTevent_SessionExit =
        "SessionExit";
    /**
     * event string for session connect
     */
    static final public String SunRay_CTevent_SessionConnect =
        "SessionConnect";
    /**
     * event string for session disconnect
     */
    static final public String SunRay_CTevent_SessionDisconnect =
        "SessionDisconnect";
  
    /**
     *  contains files named after the X display
     */
    final static private String dispinfoFileDir = "/var/opt/SUNWut/dispinfo/";

    /**
     *  contains files named after the X display
     */
    final static private String displaysFileDir = "/var/opt/SUNWut/displays/";
    /**
     *  contains files named after the X display
     */
    final static private String sessionProcDir = "/tmp/SUNWut/session_proc/";

    /**
     * path to native shared libs
     */
    final static private String nativeLibPath = "/opt/SUNWut/lib";

    /**
     * name of encapsulation library
     */
    final static private String libSRCOMname = "libsrcom.so.2";

    /**
     * name of lib to talk to kernel driver
     */
    final static private String libSCBUSname = "libutscr.so.2";
    /**
     * Retains the CardTerminalRegistry instance
     * that was passed to this CardTerminalFactory
     */
    CardTerminalRegistry ctr;

    /**
     * Creates SunRay smart card terminal objects, with readers built
     * from their displays. <br>
     *
     * <br><br>
     * <CODE>params</CODE> can contain up to three entries,
     * which if present override the defaults as follows:
     * <br>
     * <br><code>READER_NAME_PREFIX</code>
     * prefix of all reader names (e.g. SunRayDTU)
     * <br><code>MODEL</code>
     * model name (e.g. Sun Ray smart card terminal)
     * <br><code>DEVICE_NAME_PREFIX</code>
     * prefix of the device name(s) (e.g. DTU@ then "0" then ":0", "1", etc.)
     * <br>
     * @param ctr a reference to the CardTerminalRegistry instance
     *            to which this CardTerminalFactory was attached.
     * @param params the set of SunRay-specific parameters which specify
     *               how this instance of CardTerminalFactory should create
     *               terminal objects.
     * <br>
     * @exception TerminalInitException If the native libraries
     * can't be initialized.
     *
     */
  
    public void createCardTerminals(CardTerminalRegistry ctr,
                                    String params[])
        throws CardTerminalException, TerminalInitException {

        // set parameters from incoming strings

        debug("createCardTerminals", "Found: " + params.length + " parameters");
        // Fall-through is intentional. More than three params count as three; two params set
        // modelName = params[1] and readerBaseName = params[0].
        switch (params.length) {
            default:
            case 3:
                deviceBaseName = params[2];
            case 2:
                modelName = params[1];
            case 1:
                readerBaseName = params[0];
            case 0:
            break;
        }

        // now init SRCOM

	try {
	    // Loads /opt/SUNWut/lib/libsrcom.so.2 and libutscr.so.2 and registers this factory for
	    // SRCOMevent.
	    SRCOM.init(this, nativeLibPath + "/" + libSRCOMname,
                            nativeLibPath + "/" + libSCBUSname);
        } catch (TerminalInitException e) {
            debug("createCardTerminals",
                  "TerminalInitException: [" + e.getMessage() + "]");
            throw new TerminalInitException(e.getMessage());
	}
        debug("createCardTerminals",
              "readerBaseName: [" + readerBaseName + "] " +
              "modelName: [" + modelName + "] " +
              "deviceBaseName: [" + deviceBaseName + "]");

        // Must be set before the event handler and createExistingSessionCT run, since both reach
        // sessionCreated and ctr.add.
        this.ctr = ctr;

        // create an advisory event handler
        new SunRaySessionEventHandler(this);

        // create terminals (readers) for sessions that may have
        // been already been created

        createExistingSessionCT();
    }

    /**
     * This is <B>not</B> required to do anything.
     *
     * @see opencard.core.terminal.CardTerminalFactory#open()
     */
        
    public void open() {
      debug("open", "here");
    }

    /**
     * This is <B>not</B> required to do anything.
     *
     * @see opencard.core.terminal.CardTerminalFactory#close()
     */
  
    public void close() {
        debug("open", "here");
    }

    /**
     * This method is called when a SessionCreated event is received.
     */

    public void sessionCreated(Properties eventProps) {
   
        debug("sessionCreated", "eventProps: [" + eventProps.toString() + "]");

        // terminal name is derived from X display
        String display = eventProps.getProperty("Xdisplay");
        if (display == null) {
            debug("sessionCreated", "No X display!");
            return;
        }

        // Displays without a SESSION entry are not Sun Ray sessions and are ignored.
        String sessionID =  getSessionID(display);
        if (sessionID == null) {
            debug("sessionCreated",
                  "can't get session ID for X display: [" + display + "]");
            return;
        }

        debug("sessionCreated",
              "Xdisplay: [" + display + "] " +
              "sessionID: [" + sessionID + "]");
  
        // finally deviceAddress is:
        String deviceAddress = deviceBaseName + deviceInstance + ":" + display;
      
        // store reader properties for later use
        String readerName =  constructReaderName(display);
        Properties readerProps = new Properties();
        readerProps.setProperty("readerName", readerName);
        readerProps.setProperty("modelName", modelName);
        readerProps.setProperty("deviceAddress", deviceAddress);
        readerProps.setProperty("Xdisplay", display);
        // this is used for checking the UID of the reader
        readerProps.setProperty("filterKey", ":" + display);
        readerProps.setProperty("sessionID", sessionID);

        // is this terminal already known? Add new Session to it
        SunRayCardTerminal  terminal;
        // A known reader only gets sessionCreated, which starts its poller if that is not running.
        if (terminalsByName.containsKey(readerName)) {
            terminal = (SunRayCardTerminal)terminalsByName.get(readerName);
            debug("sessionCreated","existing CT found for client");
            terminal.sessionCreated(readerProps);
            return;
    	}
        try {
            // if we don't have a corresponding CT instance, create one
            terminal = new SunRayCardTerminal(readerProps);
            // keep track of all terminals
            synchronized (terminalsByName) {
                // Put before ctr.add so the failure path below can remove it again.
                terminalsByName.put(readerName, terminal);
            }
            terminal.sessionCreated(readerProps);
            // Without this, the poller's session events never reach the factory.
            terminal.addSessionListener(this);
            // add this terminal to the registry
            ctr.add(terminal);
            debug("sessionCreated",
                  "added to CardTerminalRegistry: " +
                  "readerName: [" + readerName + "] " +
                  "modelName: [" + modelName + "] " +
                  "deviceAddress: [" + deviceAddress + "]");
        } catch (CardTerminalException e) {
            synchronized (terminalsByName) {
                terminalsByName.remove(readerName);
            }
            debug("sessionCreated",
                  "error adding: [" + readerName + "] " +
                  " [" + e.getMessage() + "]");
        }
    }
   
    /**
     * This method is called when a SessionExit event is received.
     */
    private void sessionDestroyed(Properties eventProps) {

        debug("sessionDestroyed", "eventProps: [" + eventProps.toString() + "]");

        String display = eventProps.getProperty("Xdisplay");
        if (display == null) {
            debug("sessionDestroyed", "No X display!");
            return;
        }

	// For poller events this comes from the terminal's own termProps.
	String readerName =  eventProps.getProperty("readerName");

        if (! terminalsByName.containsKey(readerName)) {
            debug("sessionDestroyed",
                  "terminal not found: [" + readerName + "]");
            return;
        }

        SunRayCardTerminal  terminal =
                (SunRayCardTerminal)terminalsByName.get(readerName);

        // remove the session from the terminal
	terminal.sessionDestroyed(eventProps);

	// remove the CT instance from the registry
        try {
	    ctr.remove(readerName);
	} catch (CardTerminalException e) {
	    debug("sessionDestroyed",
                  "can't remove CT from Card Terminal Registry: [" +
                  e.getMessage() + "]");
	}

        // Remove tables entries
        synchronized (terminalsByName) {
            terminalsByName.remove(readerName);
        }
        debug("sessionDestroyed",
              "readerName: [" + readerName + "] " +
              "Xdisplay: [" + display + "]");
    }

    /**
     *  Every Session Event calls this method.
     * @param eventProps  of the event
      */
    public void sessionEvent(Properties eventProps) {
        String readerName =  eventProps.getProperty("readerName");
        String event =  eventProps.getProperty("event");

        debug("sessionEvent",
              "readerName: [" + readerName + "] " +
              "event: [" + event + "] " +
              "eventProps: [" + eventProps.toString() + "]");
        
        // event must be non-null; every caller shown sets it.
        if (event.equals(SunRay_CTevent_SessionExit)) {
            sessionDestroyed(eventProps);
	} else if (event.equals(SunRay_CTevent_SessionCreated)) {
            sessionCreated(eventProps);
	} else if (event.equals(SunRay_CTevent_SessionDestroyed)) {
            // Advisory Session Destroyed events are not used by this CTF
            debug("sessionEvent", "Advisory Session Destroyed event ignored.");
	} else if (event.equals(SunRay_CTevent_SessionConnect)) {
            // Do nothing.
      
	} else if (event.equals(SunRay_CTevent_SessionDisconnect)) {
            // Do nothing.
      
	} else {
            debug("sessionEvent", "invalid event!");
	}
    }

    /**
     * Scans the X display string and extracts the display number
     *
     * @param Xdisplay
     * @return The number of the X display in string format, else null
     */
    static public String getXdisplayNumber(String Xdisplay) {
        String Xnumber = null;

        if (Xdisplay == null) {
            debug("getXdisplayNumber", "No X display!");
            return null;
        }

        try {
            // Examples: ":18.0" gives "18", "018" gives "18", and "" or "abc" give null. The Float
            // check accepts "18.0", then only the part before "." is kept.
            StringTokenizer st = new StringTokenizer(Xdisplay ,":");
            String displayToken = st.nextToken();
            // validates that the token is numeric
            new Float(displayToken);
            StringTokenizer st1 = new StringTokenizer(displayToken, ".");
            Xnumber = new Integer(st1.nextToken()).toString();
        } catch ( NoSuchElementException ex){
            Xnumber = null;
            debug("getXdisplayNumber", "NoSuchElementException");
        } catch (NumberFormatException ex){
            Xnumber = null;
            debug("getXdisplayNumber", "NumberFormatException");
        }
        if (Xnumber == null) {
            debug("getXdisplayNumber",
                  "malformed X display: [" + Xdisplay + "]");
            return null;
        }
        return Xnumber;
    }
  
    /**
     * Given the X display name, scan its displays file for the session ID.
     *
     * @param Xdisplay
     * @return The session ID, or null
     */
    static public String getSessionID(String Xdisplay) {
        // Xdisplay is the bare display number, used directly as the file name.
        String sessionFile = displaysFileDir + Xdisplay;
        return getTokenFromFile(sessionFile, "SESSION");
    }

    /**
     * Scans the session_proc file of the X display for the UID
     *
     * @param Xdisplay
     * @return The UID
     * @exception CardTerminalException if the UID is missing or malformed
     */
    static public long getUIDfromXdisplay(String Xdisplay)
        throws CardTerminalException {
        String sessionFile = sessionProcDir + Xdisplay;
        String sUID;
    
        if ((sUID = getTokenFromFile(sessionFile, "uid")) == null) {
            throw new CardTerminalException("no UID for X display: [" +
                                            Xdisplay + "]");
        }
        // conv string data to long and return
        try {
            return (new Long(sUID)).longValue();
        } catch (NumberFormatException e) {
            throw new CardTerminalException("bad UID: [" + sUID + "] " +
                                            "for X display: [" + Xdisplay +
                                            "]");
        }
    }
  
    /**
     * Scans the file for a token and returns its value
     *
     * @param dispinfoFile the name of the file to be scanned
     * @param tokenWanted the name of the token in the file
     * @return The token value as a string, or null
     */
    static private String getTokenFromFile(String dispinfoFile,
                                           String tokenWanted) {

        // A missing or unreadable file gives null, not an exception.
        if (! new File(dispinfoFile).canRead()) {
            debug("getTokenFromFile", "can't read file: [" + dispinfoFile + "]");
            return null;
        }
        FileReader f;
        try {
            f = new FileReader(dispinfoFile);
            String line;
            BufferedReader r = new BufferedReader(f);
            try {
                while ((line = r.readLine()) != null) {
                    // The first matching line wins, and the value ends at the next '=';
                    // "SESSION=x" gives "x". A key with no value gives null.
                    StringTokenizer st1 = new StringTokenizer(line, "=");
                    if (st1.hasMoreTokens() &&
                        (st1.nextToken().trim()).equals(tokenWanted)) {
                        f.close();
                        return st1.nextToken().trim();
                    }
                }
            } catch (IOException e) {
                debug("getTokenFromFile", "IOException");
            } catch (NoSuchElementException e) {
                debug("getTokenFromFile", "NoSuchElementException");
            }
            // Closed on every path that does not find the token.
            f.close();
        } catch (FileNotFoundException e) {
            debug("getTokenFromFile", "FileNotFoundException");
        } catch (IOException e1) {
        }
        debug("getTokenFromFile",
              "token: [" + tokenWanted + "] not found " +
              "in file: [" + dispinfoFile + "]");
        return null;
    }
  
    /**
     * Constructs the reader name from X display number
     */
    static public String constructReaderName(String Xdisplay) {
        return readerBaseName + "|" + ":" + Xdisplay;
    }

    /**
     * Given the X display, scans its dispinfo file for the terminal ID.
     *
     * @param Xdisplay X display file name
     * @return The terminal ID or null
     */
  
    static public String getTermIDfromXdisplay(String Xdisplay) {
        String dispinfoFile = dispinfoFileDir + Xdisplay;
        return getTokenFromFile(dispinfoFile, "TERMINAL_ID");
    }
  
    /**
     * Takes a string of the 'xxx.xxx.xxx.xxx' form, returns the terminal ID
     *
     * @param termIP string of the form "xxx.xxx.xxx.xxx"
     * @return The terminal ID or null
     */
  
    static public String getTermIDfromIP(String termIP) {
        String termID;
        synchronized (terminalsByID) {
            // Null if no EVENT_NEW_READER was seen for this IP, or if EVENT_READER_GONE removed
            // it.
            termID = terminalsByID.getProperty(termIP);
        }
        return termID;
    }

    /**
     * Takes the termID, returns the corresponding card terminal.
     */

    static public SunRayCardTerminal getCardTerminal(String termID) {
        SunRayReaderHandle  SRRH;
        String readerName;
        SunRayCardTerminal terminal = null;
        // Resolves termID to handle to readerName to terminal; null unless the handle is in
        // handlesByID.
        if (((SRRH = (SunRayReaderHandle)handlesByID.get(termID)) != null) &&
            ((readerName = SRRH.getReaderName()) != null)) {
            terminal =  (SunRayCardTerminal)terminalsByName.get(readerName);
        }
        return terminal;
    }

    /**
     * Given the terminal's IP address, allocate an SRCOM reader.
     * Also adds the handle to the handlesByID hashtable
     *
     * @param  termIP string of the terminal's IP address
     * @param  readerHandle handle to fill in
     */
    static public void allocateReader(String termIP, SunRayReaderHandle readerHandle)
        throws TerminalInitException, CardNotPresentException,
        TerminalUnavailableException {
        String termID;
        // An unknown IP fails before the allocation check.
        if ((termID = getTermIDfromIP(termIP)) == null) {
            throw new TerminalUnavailableException("no matching termID found for termIP: [" + termIP + "]");
        }
        // if reader is already allocated, return
        if (readerHandle.isAllocated()) {
            return;
        }
        String errorString = null;
        try {
            // On CardNotPresentException the setter is skipped. The handle is still registered
            // with IP and ID but stays unallocated, so a later connect tries again.
            readerHandle.setSRCOMreaderHandle(SRCOM.allocate(termID));
        } catch (CardNotPresentException e) {
            errorString = e.getMessage();
            // handle is still valid and entered into list
        }
        readerHandle.setTermIP(termIP);
        readerHandle.setTermID(termID);
        synchronized (handlesByID) {
            handlesByID.put(termID, readerHandle);
        }
        if (errorString == null) {
            // Marked allocated only when SRCOM.allocate succeeded.
            readerHandle.allocate();
            return;
        } else {
            throw new CardNotPresentException(errorString);
        }
    }
  
    /**
     * Given a reader handle, release the reader.
     *
     * @param readerHandle reader handle to deallocate
     * @exception CardTerminalException
     */
    static public void deallocateReader(SunRayReaderHandle readerHandle)
        throws CardTerminalException {
        if (! readerHandle.isAllocated()) {
            return;
        }
        synchronized (handlesByID) {
            // The table entry goes first, so card events stop being routed before the SRCOM reader
            // is released.
            handlesByID.remove(readerHandle.getTermID());
        }
        readerHandle.deallocate();
        SRCOM.deallocate(readerHandle.getSRCOMreaderHandle());
    }

    /**
     * Events from the SCBUS
     *
     * @param event one of: EVENT_NEW_READER, EVENT_READER_GONE,
     *        EVENT_CARD_INSERTED or EVENT_CARD_REMOVED
     * @param termID the terminal ID of the session
     * @param termIP the terminal IP address
     * @param SRCOMreaderName the name of the reader that may have a smart card
     */
    public void  SRCOMevent(int event, String termID,
                            String termIP, String SRCOMreaderName) {

        debug("SRCOMevent",
              "event: [" + SRCOM.SRCOMeventS[event] + "] " +
              "termID: [" + termID + "] " +
              "termIP: [" + termIP + "] " +
              "SRCOMreaderName: [" + SRCOMreaderName + "]");

        SunRayCardTerminal terminal;
        switch (event) {

          case SRCOM.EVENT_NEW_READER: // terminal attached
            // there is a terminal/termIP/termID by definition
            synchronized (terminalsByID) {
              // Keys are termIP and values termID; the session manager's connect line carries only
              // the IP.
              terminalsByID.setProperty(termIP, termID);
            }
            break;

          case SRCOM.EVENT_READER_GONE: // terminal detached
            synchronized (terminalsByID) {
              terminalsByID.remove(termIP);
            }
            break;

          case SRCOM.EVENT_CARD_INSERTED: // card inserted
              // Card events reach only terminals whose handle is registered in handlesByID.
              if ((terminal = getCardTerminal(termID)) != null) {
                  terminal.cardInsertedCallback(termIP);
              }
              debug("EVENT_CARD_INSERTED",
                    ((terminal == null) ? "did not send" : "sent") +
                    " event to CT instance");
              break;

          case SRCOM.EVENT_CARD_REMOVED: // card removed
              if ((terminal = getCardTerminal(termID)) != null) {
                  terminal.cardRemovedCallback();
              }
              debug("EVENT_CARD_REMOVED",
                    ((terminal == null) ? "did not send" : "sent") +
                    " event to CT instance");
              break;
        }
    }
    
    /**
     * Creates a terminal for the sessions just started when the
     * framework starts.
     */
    private void createExistingSessionCT() {
        // get the list of sessions
        String files[] = (new File(displaysFileDir)).list();
        // list() returns null when the directory is missing or unreadable.
        if (files == null) {
            debug("createExistingSessionCT", "no files in displays directory");
            return;
        }

        // One Properties is reused for every display; sessionCreated copies the values it needs
        // into new reader properties.
        Properties event = new Properties();
        event.setProperty("event", SunRay_CTevent_SessionCreated);
        String xdisplayNumber;
        for (int i = 0; i < files.length; i++) {
            // Only file names in display number form, such as "18", are considered.
            if ((xdisplayNumber = getXdisplayNumber(files[i])) != null) {
                // check to see if this is a Sun Ray session by looking for the
                // session ID of this X display
                if (getSessionID(xdisplayNumber) != null) {
                    event.setProperty("Xdisplay", xdisplayNumber);
                    event.setProperty("readerName",
                                      constructReaderName(xdisplayNumber));
                    sessionEvent(event);
                } else {
                    debug("createExistingSessionCT",
                          "Not a Sun Ray X display: [" + xdisplayNumber + "]");

                }
            } else {
                debug("createExistingSessionCT",
                      "file not in X display format: [" + files[i] + "]");
            }
        }
    }

    static private void debug(String method, String msg) {
        try {OCFDebug.debugln("SunRayCardTerminalFactory: <" + method + "> "  +
                              msg);} catch(Exception e) {} 
    }
}
