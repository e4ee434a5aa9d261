package admin.multihead.utmhconfig;

import auth.admin.UTDtuGroup;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

/**
 * List Cell Renderer for Multihead Config
 **/

public class MultiheadListCellRenderer extends JLabel implements
    ListCellRenderer {

    private UTDtuGroup[] grpList;
    private Border lineBorder = BorderFactory.createLineBorder(Color.lightGray,
        2);
    /**
     * Same width as the focus border, so the text does not shift when focus moves.
     */
    private Border emptyBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);

    public MultiheadListCellRenderer() {
        // JLabel is transparent by default, so without this the selection background below would
        // never be painted.
        setOpaque(true);
    }

    /**
     * Return a label to be used when rendering the cell
     *
     * @param list The JList we're painting.
     * @param value The value returned by list.getModel().getElementAt(index).
     * @param index The cells index.
     * @param isSelected True if the specified cell was selected.
     * @param cellHasFocus True if the specified cell has the focus.
     */
    public Component getListCellRendererComponent(JList list, Object value,
        int index, boolean isSelected, boolean cellHasFocus) {
        // The list must use a MultiheadListModel, or this cast throws ClassCastException.
        setText(((MultiheadListModel) list.getModel()).getName(value));
        if (isSelected) {
            setForeground(list.getSelectionForeground());
            setBackground(list.getSelectionBackground());
        } else {
            setForeground(list.getForeground());
            setBackground(list.getBackground());
        }
        if (cellHasFocus)
            setBorder(lineBorder);
        else
            setBorder(emptyBorder);
        // The same label is reused for every cell, so text, colours and border are all reset on
        // each call.
        return this;
    }

}
