/*
 * Holds an array of list entries for a JList. update reloads groups from the Admin object with the
 * "MULTIHEAD" argument, while newList swaps in a caller's array, such as DTU ID strings. Both fire
 * one contents-changed event over the whole range.
 */
package admin.multihead.utmhconfig;

import auth.admin.Admin;
import auth.admin.UTDtuGroup;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;

 /**
 * List box model for Multihead Config
 **/

public class MultiheadListModel extends AbstractListModel {

    Object[] grpList;
    Admin uta;

    private MultiheadListModel() {
    }

    public MultiheadListModel(Component parent, Admin uta, ResourceBundle msgs){
        this.uta = uta;
        grpList = new Object[0];
    }

    public void update() {
        grpList = uta.getDtuGrpByDtuGID("", "MULTIHEAD");
        // A null result becomes an empty array, so getSize returns 0 instead of failing.
        if (grpList == null) 
            grpList = new Object[0];
        fireContentsChanged(this, 0, grpList.length);
    }

    public int getSize() {
        return grpList.length;
    }

    public Object getElementAt(int index) {
        return grpList[index];
    }
    
    public void newList(Object[] l) {
        grpList = l;
        fireContentsChanged(this, 0, grpList.length);
    }

    public String getName(Object value) {
        return ((UTDtuGroup)value).getDtuGroupID();
    }
}
