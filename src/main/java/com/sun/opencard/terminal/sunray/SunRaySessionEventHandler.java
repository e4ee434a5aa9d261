package com.sun.opencard.terminal.sunray;

import com.sun.opencard.common.OCFDebug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * SunRaySessionEventHandler.java
 *
 * This class communicates with its local Sun Ray terminal driver by
 * listening on the given port #, processing requests, and sending appropriate
 * responses in accordance with the following syntax.
 *
 *	Commands (Syntax):	<Command> <Xdisplay1> <Xdisplay2> ...
 *		A token starting with '#' ends the list of X displays.
 *	Responses (Syntax):
 *		Per display:		OK/<Command>: [<Xdisplay>] or
 *					ERR/<exception>: [<token>]
 *		Completion:		OK/<Command>/DONE
 *		Failure:		ERR/<exception>/DONE
 *
 * Event namespace:
 *	SessionCreated
 *	SessionDestroyed
 *
 * Commands:
 *	CREATE_SESSION		--
 *	DESTROY_SESSION		--
 *	HELP			--
 *
 * The CT data structures are controlled directly from this thread.
 */
public class SunRaySessionEventHandler implements Runnable
{
	private static final String SCCS_ID = "@(#)SunRaySessionEventHandler.java\t1.8 02/04/24 SMI";

	/* Control variables */
	private SunRayCardTerminalFactory ctf = null;
	private Thread sessionInfoPoller = null;
	private int eventPort = 7013;	/* default */
	/**
	 * With 0, accept() waits indefinitely for a driver to connect.
	 */
	private final int acceptTimeout = 0;		/* ms (0 is infinite) */
	/**
	 * A connected client has 10000 ms (10 s) to send its command line before it gets a Command
	 * Timeout reply.
	 */
	private final int readTimeout = 10000;		/* ms */

	private static final String OK_response = "OK/";
	private static final String ERR_response = "ERR/";
	private static final String DONE_Response = "/DONE";

	/* Special event consumer messages */
	private static final String EventConsumerHelloMsg = "SunRayCardTerminalDriver Event Consumer";
	private static final String EmptyCommandMsg = "No Command Seen";
	private static final String BadCommandMsg = "Unrecognized Command";
	private static final String BadXDisplayMsg = "Invalid X Display";
	private static final String NotSunRayDisplayMsg = "Not Sun Ray X Display";
	private static final String NoValidXMsg = "No valid Sun Ray X displays specified";
	private static final String CommandTimeout = "Command Timeout";

	/* Define string constants for the commands */
	private static final String CMD_CreateSession = "CREATE_SESSION";
	private static final String CMD_DestroySession = "DESTROY_SESSION";
	private static final String CMD_Help = "HELP";

	private static final String HELP_Text = "There is no help for the weary";

	/*
	 * Constructors
	 */
	public SunRaySessionEventHandler(SunRayCardTerminalFactory ctf)
	{
		setupHandler(ctf);
	}
	public SunRaySessionEventHandler(SunRayCardTerminalFactory ctf, int eventPort)
	{
		this.eventPort = eventPort;
		setupHandler(ctf);
	}

	/**
	 * The listener runs as a daemon thread, so it does not keep the JVM alive. The constructor
	 * returns while run() keeps serving.
	 */
	private void setupHandler(SunRayCardTerminalFactory ctf)
	{
		this.ctf = ctf;
		
		if (sessionInfoPoller == null)	{
			sessionInfoPoller = new Thread(this);
			sessionInfoPoller.setDaemon(true);
			sessionInfoPoller.start();
		}
	}

	/*
	 * From the Runnable interface
	 */
	public void run() 
	{
		SunRaySessionEventHandler.debug("<run>", "start");

		Socket socket = null;
		ServerSocket ss = null;

		// Each pass serves exactly one connection and one command line. It then closes both the
		// client socket and the server socket in finally, and binds again on the next pass;
		// continue also passes through finally.
		while (true)	{

			try	{
				/*
				 * Create a server socket on the port in question
				 */
				try	{
					// getByName(null) gives the loopback address, so only local processes can
					// connect; the backlog is 50. A failure to bind ends the thread for good, with
					// no retry.
					ss = new ServerSocket(eventPort, 50, InetAddress.getByName(null));
				}
				catch (IOException e)	{
					SunRaySessionEventHandler.debug("<run>/ServerSocket", "error creating server socket: [" + e.getMessage() + "]");
					return;
				}

				/*
				 * Now wait for a connection on this socket
				 */
				try	{
					ss.setSoTimeout(acceptTimeout);
					socket = ss.accept();
				}
				catch (IOException e)	{
					SunRaySessionEventHandler.debug("<run>/accept", "error: [" + e.getMessage() + "]");
					continue;
				}

				socket.setSoTimeout(readTimeout);

				// ISO-8859-1 maps each byte to one char, so the exchange does not depend on the
				// platform's default charset.
				BufferedWriter bout = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "8859_1"));
				BufferedReader bin = new BufferedReader(new InputStreamReader(socket.getInputStream(), "8859_1"));

				// The greeting goes out before the command is read, so every reply on a connection
				// starts with this OK line.
				SunRaySessionEventHandler.sendToClient(bout, OK_response + EventConsumerHelloMsg + " " + SCCS_ID);

				String line = null;

				try	{
					line = bin.readLine();
				}
				catch (InterruptedIOException e)	{
					// The read timeout surfaces as InterruptedIOException, which
					// SocketTimeoutException extends.
					SunRaySessionEventHandler.sendToClient(bout, ERR_response + CommandTimeout + DONE_Response);
					continue;
				}
				
				if (line == null)	{
					SunRaySessionEventHandler.sendToClient(bout, ERR_response + "[(null)]");
					continue;
				}

				line = line.trim();

				SunRaySessionEventHandler.debug("<run>", "processing: [" + line + "]");

				StringTokenizer st = new StringTokenizer(line);

				/*
				 * Get the command off the head of things
				 */
				String command;
				try	{
					// Commands are case-insensitive, because the first token is upper-cased before
					// comparison.
					command = (st.nextToken()).toUpperCase();
				}
				catch (NoSuchElementException e)	{
					SunRaySessionEventHandler.debug("<run>/NoSuchElementException", "(empty command line)");
					SunRaySessionEventHandler.sendToClient(bout, ERR_response + EmptyCommandMsg + DONE_Response);
					continue;
				}
				if (command.equals(CMD_CreateSession) ||
				    command.equals(CMD_DestroySession))		{
					/*
					 * Process this request
					 */
					/* Whether we've seen anything good enuf */
					boolean seenSomethingReal = false;
					// Each display token gets its own OK or ERR line. A bad token is reported and
					// skipped rather than being fatal, so later displays are still processed.
					while (st.hasMoreTokens() == true)	{
						/* get the next token */
						String rest = st.nextToken();
						if (rest.startsWith("#") == true)	{
							break;	/* Rest of the line is a comment */
						}

						/* Verify that this is an X display */
						String displayID = SunRayCardTerminalFactory.getXdisplayNumber(rest);
						if (displayID == null)	{
							/*
							 * If not, send ERR response
							 * and read again
							 */
							SunRaySessionEventHandler.debug("<run>/parse command(" + command + ")", "invalid display token: [" + rest + "]");
							SunRaySessionEventHandler.sendToClient(bout, ERR_response + BadXDisplayMsg + ": [" + rest + "]");
							continue;
						}

						String sessionID = SunRayCardTerminalFactory.getSessionID(displayID);
						if (sessionID == null)	{
							/*
							 * Display not sun ray display
							 * Send an appropriate ERR
							 * response and read again
							 */
							SunRaySessionEventHandler.debug("<run>/parse command(" + command + ")", "Not a Sun Ray X display: [" + rest + "]");
							SunRaySessionEventHandler.sendToClient(bout, ERR_response + NotSunRayDisplayMsg + ": [" + rest + "]");
							continue;
						}

						/*
						 * Embed this into the properties
						 * and process accordingly
						 */
						Properties p = new Properties();
						if (command.equals(CMD_CreateSession))	{
							p.setProperty("event", "SessionCreated");
						}
						else	{
							p.setProperty("event", "SessionDestroyed");
						}
						p.setProperty("Xdisplay", displayID);
						p.setProperty("readerName", SunRayCardTerminalFactory.constructReaderName(displayID));

						// The factory is called on this listener thread, one display at a time,
						// before the OK line for that display is sent.
						ctf.sessionEvent(p);

						
						/* Send OK response */
						SunRaySessionEventHandler.sendToClient(bout, OK_response + command + ": [" + displayID + "]");

						seenSomethingReal = true;
					}

					// The final DONE line is ERR when no token reached sessionEvent: an empty
					// list, only a '#' comment, or only invalid displays.
					if (seenSomethingReal == false)	{
						SunRaySessionEventHandler.sendToClient(bout, ERR_response + NoValidXMsg + DONE_Response);
					}
					else	{
						SunRaySessionEventHandler.sendToClient(bout, OK_response + command + DONE_Response);
					}
				}
				else if (command.equals(CMD_Help))	{
					SunRaySessionEventHandler.sendToClient(bout, HELP_Text);
					SunRaySessionEventHandler.sendToClient(bout, OK_response + command + DONE_Response);
				}
				else	{
					SunRaySessionEventHandler.sendToClient(bout, ERR_response + BadCommandMsg + DONE_Response); 
				}
			}
			catch (IOException e)	{
				// An I/O error on the connection drops this request without a further reply;
				// finally still closes both sockets.
				continue;
			}
			finally	{
				if (socket != null)	{
					try	{
						socket.close();
					}
					catch (IOException e)	{ }
					socket = null;
				}
				if (ss != null)	{
					try	{
						ss.close();
					}
					catch (IOException e)	{ }
					ss = null;
				}
			}
		
		}
	}

	/*
	 * Sends a message to the client, appending a newline at the end
	 */
	private static void sendToClient(BufferedWriter bout, String msg) throws IOException
	{
		bout.write(msg);
		bout.newLine();
		bout.flush();

		return;
	}

	/*
	 * Local debug method used to decorate the console message(s) with
	 * a little extra information
	 */
	private static void debug(String caller, String msg)
	{
		try	{
			OCFDebug.debugln("SunRaySessionEventHandler: <" + caller + "> " + msg);
		}
		catch (Exception e)	{ }
		return;
	}
}
