/*
 * STAND-IN for the Sun Ray terminals' smart-card reader device that lies
 * behind SRCOM's native methods; stubs/srcom.c (libsrcom.so.2) forwards
 * each of them here.  Terminals and cards are driven by hand on a loopback
 * control port (7014, or -Dsrcom.port=N), one command a line:
 *	attach <termID> <termIP>	detach <termID>
 *	insert <termID> <ATR hex>	remove <termID>
 * each answered "OK" or "ERR <reason>".  The card answers every APDU with
 * the command's own bytes followed by the status word 9000.
 */
package com.sun.opencard.terminal.sunray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.TerminalInitException;

class SRCOMdevice {
    private static SRCOMeventListener listener;
    private static ServerSocket control = null;
    /* termID -> String[] { termIP, ATR hex or null } */
    private static Hashtable terminals = new Hashtable();
    /* Long handle -> termID */
    private static Hashtable handles = new Hashtable();
    private static long lastHandle = 0;

    static synchronized void init(SRCOMeventListener sel, String initLibName)
	throws TerminalInitException
    {
	listener = sel;
	if (control != null) {
	    return;
	}
	try {
	    control = new ServerSocket(Integer.getInteger("srcom.port", 7014).intValue(),
				       50, InetAddress.getByName(null));
	} catch (IOException e) {
	    throw new TerminalInitException("device control port: " + e.getMessage());
	}
	Thread t = new Thread() {
	    public void run() {
		while (true) {
		    try {
			Socket s = control.accept();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			String line;
			while ((line = in.readLine()) != null) {
			    out.println(command(line));
			}
			s.close();
		    } catch (IOException e) {
		    }
		}
	    }
	};
	t.setDaemon(true);
	t.start();
    }

    static String command(String line) {
	StringTokenizer st = new StringTokenizer(line);
	String[] w = new String[3];
	for (int i = 0; i < w.length && st.hasMoreTokens(); i++) {
	    w[i] = st.nextToken();
	}
	if (w[1] == null) {
	    return "ERR usage: attach|detach|insert|remove <termID> [arg]";
	}
	String[] t = (String[]) terminals.get(w[1]);
	int event;
	if (w[0].equals("attach") && w[2] != null) {
	    t = new String[] { w[2], null };
	    terminals.put(w[1], t);
	    event = SRCOM.EVENT_NEW_READER;
	} else if (t == null) {
	    return "ERR unknown terminal: " + w[1];
	} else if (w[0].equals("detach")) {
	    terminals.remove(w[1]);
	    event = SRCOM.EVENT_READER_GONE;
	} else if (w[0].equals("insert") && w[2] != null) {
	    t[1] = w[2];
	    event = SRCOM.EVENT_CARD_INSERTED;
	} else if (w[0].equals("remove")) {
	    t[1] = null;
	    event = SRCOM.EVENT_CARD_REMOVED;
	} else {
	    return "ERR unknown command: " + line;
	}
	listener.SRCOMevent(event, w[1], t[0], w[1]);
	return "OK";
    }

    static synchronized long allocate(String termID)
	throws TerminalInitException, CardNotPresentException
    {
	String[] t = (String[]) terminals.get(termID);
	if (t == null) {
	    throw new TerminalInitException("unknown terminal: " + termID);
	}
	if (t[1] == null) {
	    throw new CardNotPresentException("no card in terminal: " + termID);
	}
	handles.put(new Long(++lastHandle), termID);
	return lastHandle;
    }

    static synchronized void deallocate(long handle) throws CardTerminalException {
	if (handles.remove(new Long(handle)) == null) {
	    throw new CardTerminalException("invalid reader handle: " + handle);
	}
    }

    /* the ATR of the card in the reader, null when there is none */
    private static synchronized String card(long handle) throws CardTerminalException {
	String termID = (String) handles.get(new Long(handle));
	if (termID == null) {
	    throw new CardTerminalException("invalid reader handle: " + handle);
	}
	String[] t = (String[]) terminals.get(termID);
	return (t == null) ? null : t[1];
    }

    static String getATR(long handle, int mode) throws CardTerminalException {
	return card(handle);
    }

    static String exchangeAPDU(long handle, String apdu, int timeout)
	throws CardTerminalException
    {
	if (card(handle) == null) {
	    throw new CardNotPresentException("no card");
	}
	return apdu + "9000";
    }

    static int getCardState(long handle, int flags) throws CardTerminalException {
	return (card(handle) == null) ? 0 : SRCOM.CARD_PRESENT;
    }

    static void cardControl(long handle, int code, int attr) throws CardTerminalException {
	if (card(handle) == null) {
	    throw new CardNotPresentException("no card to reset");
	}
    }
}
