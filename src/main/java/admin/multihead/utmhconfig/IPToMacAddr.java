package admin.multihead.utmhconfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ResourceBundle;

/**
 * Maps a terminal's IP address to its terminal ID through the
 * authentication manager's callback port: one line with the IP out,
 * one line with the terminal ID back (empty while the IP is unknown).
 */
public class IPToMacAddr {

    private ResourceBundle i18nBundle;
    private InetAddress host;
    private int port;

    public IPToMacAddr(ResourceBundle bundle, InetAddress host, int port) {
        this.i18nBundle = bundle;
        this.host = host;
        this.port = port;
    }

    /**
     * Returns the terminal ID of the IP address, or null while it is unknown.
     */
    public String mapIPToTerminalId(String ip) throws IOException {
        // Each lookup opens its own connection, which the finally block closes on success and on
        // failure.
        Socket s = new Socket(host, port);
        try {
            // Both directions use ISO-8859-1.
            Writer out = new OutputStreamWriter(s.getOutputStream(), "8859_1");
            out.write(ip + "\n");
            // The flush is needed before reading, or the request could stay buffered while
            // readLine waits for the reply.
            out.flush();
            BufferedReader in = new BufferedReader(
                new InputStreamReader(s.getInputStream(), "8859_1"));
            String id = in.readLine();
            // A closed stream and a blank line both mean the IP is not known yet.
            if (id == null || id.trim().length() == 0)
                return null;
            return id.trim();
        } finally {
            s.close();
        }
    }
}
