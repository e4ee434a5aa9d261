package com.sun.opencard.terminal.sunray;

import opencard.core.terminal.CardTerminalException;

/**
 * Exception class to be thrown when an operation requires a card
 * (such a allocate or reset) but no card is present in the reader.
 */
public class CardNotPresentException extends CardTerminalException {

    private static final String SCCS_ID = "@(#)CardNotPresentException.java	1.3 02/04/24 SMI";

    /**
     * Only the message is kept; it goes straight to CardTerminalException with no added detail.
     */
    public CardNotPresentException(String d) {
	super(d);
    }
}
