package admin.multihead.utmhconfig;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Follows the administrator's own session as its card hot-desks, and
 * binds each terminal found until every grid position holds one.
 */
public class DiscoverTerminals implements Runnable {

    /**
     * Follows the administrator's session across terminals; its terminal IDs feed the binder.
     */
    private TraceHotDesk tracer;
    private BindTerminals binder;
    private Vector listeners = new Vector();

    /**
     * @exception IllegalStateException when this is not a Sun Ray session
     */
    public DiscoverTerminals(ResourceBundle bundle, int count) throws IOException {
        tracer = new TraceHotDesk(bundle, true);
        binder = new BindTerminals(count);
    }

    public BindTerminals getBinder() {
        return binder;
    }

    /** The listener is run on the Swing thread after each terminal found. */
    public void addDiscoveryListener(Runnable listener) {
        listeners.addElement(listener);
    }

    public void start() {
        Thread t = new Thread(this, "DiscoverTerminals");
        // A daemon thread, so discovery never keeps the JVM alive once the GUI exits.
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        try {
            while (!binder.isDiscoveryCompleted()) {
                // The terminal is bound before listeners are queued, so each listener sees the
                // binding just made.
                binder.bind(tracer.traceTerminalId());
                for (int i = 0; i < listeners.size(); i++)
                    SwingUtilities.invokeLater((Runnable) listeners.elementAt(i));
            }
        } catch (IOException e) {
            // An I/O failure ends discovery for good; listeners get no further calls.
            System.err.println(e);
        }
    }
}
