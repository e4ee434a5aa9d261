package admin.multihead.utmhconfig;

/**
 * Binds the terminals that the card visits to the positions of a
 * multihead grid.  Each new terminal goes to the position to bind next,
 * which then moves on to the next free position; a terminal that is
 * already bound stays where it is.  A clicked position is bound next,
 * replacing the terminal it holds.
 */
public class BindTerminals {

    private String[] terminals;
    /**
     * nextToBind is -1 once every position is filled. primaryIdx stays -1 until the first terminal
     * is bound.
     */
    private int nextToBind = 0;
    private int primaryIdx = -1;
    private String currentTerminalID = null;

    public BindTerminals(int count) {
        terminals = new String[count];
    }

    /** The terminal IDs by position; null where none is bound yet. */
    public synchronized String[] getTerminals() {
        // The caller gets a copy of the array, so changing it does not change the bindings.
        return (String[]) terminals.clone();
    }

    /** The position the next new terminal is bound to, -1 when all are bound. */
    public synchronized int getNextToBind() {
        return nextToBind;
    }

    /**
     * No range check is done here. Callers pass a position in 0..count-1, or -1 for none.
     */
    public synchronized void setNextToBind(int idx) {
        nextToBind = idx;
    }

    /** The terminal where the card is now. */
    public synchronized String getCurrentTerminalID() {
        return currentTerminalID;
    }

    /** The terminal the next position holds now, if any. */
    public synchronized String getPendingTerminalID() {
        return (nextToBind < 0) ? null : terminals[nextToBind];
    }

    /** The position of the first terminal bound. */
    public synchronized int getPrimaryIdx() {
        // Reports 0 before any terminal has been bound.
        return (primaryIdx < 0) ? 0 : primaryIdx;
    }

    public synchronized boolean isDiscoveryCompleted() {
        for (int i = 0; i < terminals.length; i++)
            if (terminals[i] == null)
                return false;
        return true;
    }

    /** The card has come to a terminal. */
    public synchronized void bind(String terminalID) {
        // terminalID must not be null, because equals is called on it below.
        currentTerminalID = terminalID;
        // Once all positions are bound, only the current terminal is tracked.
        if (nextToBind < 0)
            return;
        // A terminal already bound anywhere keeps its position, so a repeat visit leaves
        // nextToBind unchanged.
        for (int i = 0; i < terminals.length; i++)
            if (terminalID.equals(terminals[i]))
                return;
        terminals[nextToBind] = terminalID;
        if (primaryIdx < 0)
            primaryIdx = nextToBind;
        int n = terminals.length;
        int next = -1;
        // Searches forward from the position just filled and wraps around. With 4 positions, 2
        // just filled, 3 bound and 0 free, next is 0. Position nextToBind itself comes last (i ==
        // n) and is now filled, so a full grid yields -1.
        for (int i = 1; i <= n && next < 0; i++)
            if (terminals[(nextToBind + i) % n] == null)
                next = (nextToBind + i) % n;
        nextToBind = next;
    }
}
