/*
 * Passes one card insert or removal to a SunRayCardTerminal inside a Runnable, so the work can run
 * apart from the caller. The constructor stores the terminal, the event code and the terminal IP,
 * and saves the terminal's reader name for log labels. run() switches on the code. An insert calls
 * cardInserted(termIP), and a removal calls cardRemoved(0). Any other code is only logged.
 */
package com.sun.opencard.terminal.sunray;

import com.sun.opencard.common.OCFDebug;

import opencard.core.terminal.TerminalInitException;

/**
 * Delivers a card inserted or card removed event to a card terminal
 * on a separate thread.
 */

public class SunRayDeferredEventHandler
implements Runnable {
    static private final String SCCS_ID =
        "@(#)SunRayDeferredEventHandler.java\t1.1 02/12/03 SMI";


    private SunRayCardTerminal cardTerminal;
    private int event;
    private String termIP;
    private String readerName;

    public SunRayDeferredEventHandler(SunRayCardTerminal cardTerminal,
                                      int SunRayEvent, String termIP) {
        this.cardTerminal = cardTerminal;
        this.event = SunRayEvent;
        this.termIP = termIP;
        // The name is read once here, and debugRN uses this copy for every log label.
        this.readerName = cardTerminal.getReaderName();
    }

    public void run() {
        
        switch (event) {
            
            case SunRayCardTerminal.CARD_INSERTED_EVENT: // card inserted
            debug("<run>/CARD_INSERTED_EVENT", "termIP = [" + termIP + "]");
            // All three checked exceptions are logged and dropped, so a failed insert never leaves
            // run().
            try {
                cardTerminal.cardInserted(termIP);
            } catch (TerminalInitException e) {
                debugRN("cardInsertedCallback/TerminalInitException",
                        "termIP: [" + termIP + "] " +
                        "[" + e.getMessage() + "]");
            } catch (CardNotPresentException e) {
                debugRN("cardInsertedCallback/CardNotPresentException",
                        "termIP: [" + termIP + "] " +
                        "[" + e.getMessage() + "]");
            } catch (TerminalUnavailableException e) {
                debugRN("cardInsertedCallback/TerminalUnavailableException",
                        "termIP: [" + termIP + "] " +
                        "[" + e.getMessage() + "]");
            }
            break;
            
            case SunRayCardTerminal.CARD_REMOVED_EVENT: // card removed
            debug("<run>/CARD_REMOVED_EVENT", "<nothing more to say>");
            cardTerminal.cardRemoved(0);
            break;

            // Codes other than the two card events do nothing beyond this log line.
            default:
                debug("<run>", "(unknown event: " + event + ")");
            break;
        }
    }

    /**
     * Adds the reader name to the label, so label L and reader R give L(R).
     */
    private void debugRN(String method, String msg) {
        debug(method + "(" +  readerName + ")", msg);
    }
    
    /**
     * Any exception from the debug output is swallowed, so logging cannot stop event delivery.
     */
    private void debug(String method, String msg) {
        try {OCFDebug.debugln("SunRayDeferredEventHandler: <" +
                              method + "> " + msg);} catch(Exception e) {}
    }
}
