/*
 * A grid button whose label and background show one of three states: next to bind in yellow,
 * unassigned in light gray, or assigned in green. The terminal ID sits under the state text. Each
 * setter takes its state text from the bundle and passes it to show, so the bundle must hold all
 * three Identify keys. Row and col are only stored for callers to read.
 */
package admin.multihead.utmhconfig;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * A grid position of the Create wizard: shows whether it is the one to
 * bind next, unassigned, or assigned, and its terminal ID.
 */
public class IdentifyButton extends JButton {

    private ResourceBundle i18nBundle;
    private int row;
    private int col;

    public IdentifyButton(ResourceBundle bundle, String imageRoot, int row, int col, int cols) {
        this.i18nBundle = bundle;
        this.row = row;
        this.col = col;
        setIcon(new ImageIcon(imageRoot.concat("/terminal.gif")));
        setVerticalTextPosition(SwingConstants.BOTTOM);
        setHorizontalTextPosition(SwingConstants.CENTER);
        setUnassigned();
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public void setNext(String terminalID) {
        show(i18nBundle.getString("Identify.Next"), terminalID, Color.yellow);
    }

    public void setUnassigned() {
        show(i18nBundle.getString("Identify.Unassigned"), null, Color.lightGray);
    }

    public void setAssigned(String terminalID) {
        show(i18nBundle.getString("Identify.Assigned"), terminalID, Color.green);
    }

    private void show(String state, String terminalID, Color color) {
        // With no ID, a non-breaking space keeps the second label line present.
        setText("<html><center>" + state + "<br>" + (terminalID == null ? "&nbsp;" : terminalID)
            + "</center></html>");
        setBackground(color);
    }
}
