package com.sun.opencard.terminal.sunray;

/*
 * Thrown when a card terminal is not available
 */
public class TerminalUnavailableException extends Exception
{
	private static final String SCCS_ID = "@(#)TerminalUnavailableException.java\t1.2 02/04/24 SMI";

	/**
	 * The message is stored by Exception and returned by getMessage().
	 */
	public TerminalUnavailableException(String message)
	{
		super(message);
		return;
	}
}
