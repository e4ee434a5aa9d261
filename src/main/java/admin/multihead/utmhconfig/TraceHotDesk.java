/*
 * Joins a session on a TCP server by sending one "join <sessionID>" line, then reads the server's
 * text stream for "connect <address>" lines and returns the address from each. The session ID
 * comes from one of three places: the caller gives it with an explicit host and port, the caller
 * gives it as "host:port", or it is read from a root-window property through xprop.
 * traceTerminalId maps the next traced address to a terminal ID through IPToMacAddr on the same
 * host, retrying until a lookup succeeds. main repeats this forever and prints each ID.
 */
package admin.multihead.utmhconfig;

import auth.sdk.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public
class
TraceHotDesk
{
	/**
	 * Prefix of the xprop output line whose quoted value is the session ID.
	 */
	private static final	String	SessionToken = "_SUN_SUNRAY_SESSION(STRING) ";
	private static final	String	ConnectToken = "connect ";


	private	String	sessionID;
	/**
	 * When true, traceIP skips an address equal to the one it returned last.
	 */
	private	boolean	deBounce;
	private ResourceBundle i18nBundle = null;

	/*
	 * State needed for de-bouncing duplicate notifications
	 */
	private	String		lastAddrStr = "";

	private	InetAddress	host;
	private	int		port;
	/**
	 * Set only after the join line is written, so a failed join leaves no reader behind.
	 */
	protected BufferedReader	sockin;


	/**
	 * Resolved once at class load and used for every terminal-ID lookup.
	 */
	public static
	final
	int
	AuthdPort = Utils.getPortForService("utauthd-cb", "tcp");

	/**
	 * Fields are assigned before the write. If the write fails, the socket is closed before
	 * rethrowing so it is not left open.
	 */
	private
	void
	common(boolean deBounceSession, String sessionID, InetAddress host, int port)
		throws
		IOException
	{
		Socket				hotdesk;
		BufferedWriter			sockout;
		StringBuffer			sb;

		hotdesk = new Socket(host, port);
		sockout = new BufferedWriter(
				new OutputStreamWriter(hotdesk.getOutputStream()));

		sb = new StringBuffer();
		String joinCmd = sb.append("join ").append(sessionID)
				.append("\n").toString();

		deBounce = deBounceSession;
		this.sessionID = sessionID;
		this.host = host;
		this.port = port;

		try
		{
			sockout.write(joinCmd, 0, joinCmd.length());
			sockout.flush();
		} catch (IOException e)
		{
			hotdesk.close();
			throw e;
		}

		sockin = new BufferedReader(
			new InputStreamReader(hotdesk.getInputStream())
		);
	}

	private
	void
	common(boolean deBounceSession, String sessionID)
		throws
		IOException
	{
		StringTokenizer		tok;
		String			host;
		int			port;
		InetAddress		addr;

		// Expects "host:port", so "ws1:7007" gives host "ws1" and port 7007. A missing port throws
		// NoSuchElementException and a non-numeric port throws NumberFormatException. The whole
		// string is still sent as the join ID.
		tok	= new StringTokenizer(sessionID, ":");
		host	= tok.nextToken();
		port	= (new Integer(tok.nextToken())).intValue();

		addr = InetAddress.getByName(host);
		common(deBounceSession, sessionID, addr, port);
	}

	public
	TraceHotDesk(ResourceBundle bundle, boolean deBounceSession, String sessionID,
			InetAddress host, int port)
		throws
		IOException
	{
		i18nBundle = bundle;
		common(deBounceSession, sessionID, host, port);
	}

	public
	TraceHotDesk(ResourceBundle bundle, boolean deBounceSession, String sessionID)
		throws
		IOException
	{
		i18nBundle = bundle;
		common(deBounceSession, sessionID);
	}

	public
	TraceHotDesk(ResourceBundle bundle, boolean deBounceSession)
		throws
		IOException,
		IllegalStateException
	{
		i18nBundle = bundle;
		common(deBounceSession, getSessionID());
	}

	private
	String
	getSessionID()
		throws
		IOException,
		IllegalStateException
	{
		BufferedReader		sockin;
		Process			xprop;
		String			tmpstr;
		int			i;


		xprop = Runtime.getRuntime().exec("xprop -root");
		sockin = new BufferedReader(
				new InputStreamReader(xprop.getInputStream())
		);
		// Stops at the first matching line. Reaching end of output with no match leaves tmpstr
		// null.
		do
		{
			tmpstr = sockin.readLine();
		} while
		(
			tmpstr != null
			&& tmpstr.startsWith(SessionToken) == false
		);

		sockin.close();
		xprop.destroy();

		if (tmpstr == null)
		{
			throw new IllegalStateException(i18nBundle.getString("Exception.SunRay"));
		}

		// The session id is the quoted value of the property
		i	= tmpstr.indexOf('\"');
		return (tmpstr.substring(i + 1, tmpstr.lastIndexOf('\"')));
	}

	public
	InetAddress
	gethost()
	{
		return(host);
	}

	public
	int
	getport()
	{
		return(port);
	}

	public
	String
	traceIP()
		throws
		IOException
	{
		String		tmpstr;
		StringTokenizer	tok;
		String		addrStr = null;

		do
		{
			tmpstr = sockin.readLine();
			if (tmpstr == null)
			{
				// A null line means the server closed the stream.
				throw new EOFException(i18nBundle.getString("Exception.EOF.session"));
			}
			if (tmpstr.startsWith(ConnectToken))
			{
				tok = new StringTokenizer(tmpstr, " ");
				tok.nextToken();
				addrStr = tok.nextToken();
				if (deBounce)
				{
					if (lastAddrStr.compareTo(addrStr) == 0)
					{
						addrStr = null;
					}
					else
					{
						lastAddrStr = addrStr;
					}
				}
			}
		} while (addrStr == null);
		return(addrStr);
	}

	public
	String
	traceTerminalId()
		throws
		IOException,
		IllegalStateException
	{
		String		tmpstr;
		String		mac;
		IPToMacAddr	ipToMac;

		tmpstr = traceIP();
		do
		{
			// The same traced address is retried with a fresh lookup object after a 250 ms pause
			// each time. The traced address is not re-read between retries.
			ipToMac = new IPToMacAddr(i18nBundle, host, AuthdPort);
			try
			{
				Thread.sleep(250);
			} catch (InterruptedException e)
			{
				// An interrupt during the pause is reported as an IOException subtype, which
				// callers already handle.
				throw new InterruptedIOException();
			}
			mac = ipToMac.mapIPToTerminalId(tmpstr);
		} while (mac == null);
		return(mac);
	}

	public
	static
	void
	main(String[] args)
	{
		TraceHotDesk	hotdesk;
		String		addr;
		boolean		deBounce;
		ResourceBundle bundle = null;

		try
		{
			bundle = ResourceBundle.getBundle("MHConfig");
			if (bundle == null)
			{
				System.out.println("Couldn't open bundle!");
				System.exit(1);
			}

			if (args.length != 1 && args.length != 2)
			{
				System.out.println("Usage TraceHotDesk t/f");
				System.out.println("\tBoolean arg controls de-bounce");
				System.exit(1);
			}
			// Any first argument starting with "t" enables de-bouncing.
			deBounce = args[0].startsWith("t");

			if (args.length == 2)
			{
				hotdesk = new TraceHotDesk(bundle, deBounce, args[1]);
			}
			else
			{
				hotdesk = new TraceHotDesk(bundle, deBounce);
			}
			// The loop ends only when an exception escapes to the handlers below.
			while (true)
			{
				addr = hotdesk.traceTerminalId();
				System.out.println(new StringBuffer().append("-> ")
					.append(addr).toString());
			}
		}
		catch (IllegalStateException e)
		{
			System.out.println("Exception: " + e);
		}
		catch (IOException e)
		{
			System.out.println("Exception: " + e);
		}
	}
}
