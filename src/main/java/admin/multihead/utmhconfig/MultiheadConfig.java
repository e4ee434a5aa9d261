/*
 * Swing frame that lists multihead DTU groups, shows the details of the selected one, deletes
 * groups and opens a dialog for adding them. Startup runs in a fixed order: the process must run
 * as uid 0, an Admin object is loaded from a config file, the widgets are built with list models
 * that share that Admin, and the listeners are attached before the group list is first loaded. A
 * selection change, or any change to the group model, leads to listGroupsSelectionChanged. That
 * method fills the detail labels and puts the group's DTU IDs into the second list's model. Fatal
 * setup failures end the JVM with status 2, while Exit and closing the window end it with 0.
 */
package admin.multihead.utmhconfig;

import auth.admin.Admin;
import auth.admin.UTDtuGroup;
import auth.admin.UTPolicyAttributes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ResourceBundle;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Main GUI class for Multihead Configuration 
 **/

public class MultiheadConfig extends JFrame {

    /**
     * Dialog from the most recent Add click; each click replaces it with a new CreateConfig, and
     * nothing else in this class reads it.
     */
    private CreateConfig createConfig = null;
    /**
     * Admin handle shared by both list models and by the delete, sync and policy calls. It must be
     * set before initComponents, because the models are built there with it.
     */
    private Admin uta = null;
    
    /** The internationalized resource bundle.	*/
    public static ResourceBundle i18nBundle = 
        ResourceBundle.getBundle("MHConfig");

    /**
     * The order matters here. checkForRoot may exit before anything is built, uta must be non-null
     * before initComponents passes it to the list models, and initMoreComponents must follow
     * initComponents because it attaches listeners to the list built there.
     */
    public MultiheadConfig() {
        checkForRoot();
        uta = Admin.getAdmin ("/etc/opt/SUNWut/utadmin.conf");
        // A null Admin leads to an error dialog and exit status 2 before any widget is created.
        if (uta == null) {
            JOptionPane.showMessageDialog(this, 
                    i18nBundle.getString("Error.Config.Message"),
                    i18nBundle.getString("Error.Title"),
                    JOptionPane.ERROR_MESSAGE);
            System.exit(2);
        }
        initComponents();
        initMoreComponents();
        // Its return value is ignored; the call is made before the static multihead check below.
        uta.getPolicyAttributes();
	    // When the check fails the user only gets a dialog; startup continues and the frame still
	    // opens.
	    if (! UTPolicyAttributes.isMultiheadEnabled()) {
            JOptionPane.showMessageDialog(this, 
                    i18nBundle.getString("Warning.Policy"),
                    i18nBundle.getString("Warning.Title"),
                    JOptionPane.ERROR_MESSAGE);
        }
        // Sizes the frame to its contents, which by now include the group list loaded in
        // initMoreComponents.
        pack();
    }

    /**
     * Finds the effective user by running /usr/bin/id and reading the first line of its output.
     * Any uid other than 0 gets an error dialog and exit status 2, and an IOException from
     * starting or reading the process also exits with 2.
     */
    private void checkForRoot() {
        try {
            String userString = null;
            Process idProc;
    
           if ((idProc = Runtime.getRuntime().exec("/usr/bin/id")) != null) {
                BufferedReader out = new BufferedReader(new InputStreamReader(
                            idProc.getInputStream()));
                userString = out.readLine();
                // Only the first output line is needed, so the process is destroyed right after it
                // is read.
                idProc.destroy();
            } else {
                System.err.println("Fatal: Couldn't exec id");
                System.exit(2);
            }

            // The "(" in the prefix makes the uid match exact. "uid=0(root) gid=0(root)" passes,
            // while "uid=01(x)" and "uid=1000(user)" fail because the character after "uid=0" is
            // not "(".
            if (!userString.startsWith("uid=0(")) {
                JOptionPane.showMessageDialog(this, 
                    i18nBundle.getString("Error.Root.Message"),
                    i18nBundle.getString("Error.Title"),
                    JOptionPane.ERROR_MESSAGE);
                System.exit(2);
            }
        } catch (IOException e ) {
            System.err.println("Fatal: Couldn't exec id");
            System.exit(2);
        }
    }


    /**
     * Creates every widget and lays out the frame. The banner goes at the top and the legal notice
     * at the bottom. The centre holds a GridBag panel with the group list and its Add/Delete
     * buttons in column 0 and the detail area in column 1. Both lists get a MultiheadListModel
     * sharing uta, but no data is loaded here.
     */
    private void initComponents() {
        legalNoticeLabel = new javax.swing.JLabel();
        bannerLabel = new javax.swing.JLabel();
        listGroupsPanel = new javax.swing.JPanel();
        listGroupsControlPanel = new javax.swing.JPanel();
        listGroupsListLabel = new javax.swing.JLabel();
        listGroupsListScrollPane = new javax.swing.JScrollPane();
        listGroupsList = new javax.swing.JList();
        addGroupButton = new javax.swing.JButton();
        deleteGroupButton = new javax.swing.JButton();
        listDetailPanel = new javax.swing.JPanel();
        listDetailLabel = new javax.swing.JLabel();
        listDetailTopPanel = new javax.swing.JPanel();
        listDetailNameLabel = new javax.swing.JLabel();
        listDetailName = new javax.swing.JLabel();
        listDetailGeometryLabel = new javax.swing.JLabel();
        listDetailGeometry = new javax.swing.JLabel();
        listDetailBottomPanel = new javax.swing.JPanel();
        listDetailDtuListTitleLabel = new javax.swing.JLabel();
        listDetailDtuListScrollPane = new javax.swing.JScrollPane();
        listDetailDtuList = new javax.swing.JList();
        listButtonFillPanel = new javax.swing.JPanel();
        listExitButton = new javax.swing.JButton();

        setBackground(Color.white);
        setTitle(i18nBundle.getString("Title.Bar"));
        // Closing the window calls exitForm, which ends the JVM with status 0 instead of just
        // hiding the frame.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

        legalNoticeLabel.setOpaque(true);
        legalNoticeLabel.setBackground(Color.white);
        legalNoticeLabel.setText(i18nBundle.getString("GUI.LegalNotice"));
        legalNoticeLabel.setForeground(Color.black);
        // Style 0 is Font.PLAIN.
        legalNoticeLabel.setFont(new java.awt.Font("Serif", 0, 12));
        getContentPane().add(legalNoticeLabel, java.awt.BorderLayout.SOUTH);

        // The bundle's "Banner" value is used as an image file name, so the banner can differ per
        // locale.
        bannerLabel.setIcon(new ImageIcon(i18nBundle.getString("Banner")));
        bannerLabel.setBackground(Color.white);
        bannerLabel.setBorder(new MatteBorder(1, 1, 1, 1, Color.white));
        bannerLabel.setHorizontalAlignment(SwingConstants.LEFT);
        getContentPane().add(bannerLabel, java.awt.BorderLayout.NORTH);

        listGroupsPanel.setLayout(new java.awt.GridBagLayout());

        listGroupsPanel.setMaximumSize(new java.awt.Dimension(32767, 2000000000));
        listGroupsPanel.setBackground(Color.white);
        listGroupsControlPanel.setLayout(new java.awt.GridBagLayout());

        listGroupsControlPanel.setBackground(Color.white);
        listGroupsListLabel.setBackground(Color.white);
        listGroupsListLabel.setText(i18nBundle.getString("List.Title"));
        listGroupsListLabel.setForeground(Color.black);
        listGroupsListLabel.setHorizontalAlignment(SwingConstants.CENTER);
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.weightx = 0.1;
        gridBagConstraints1.weighty = 0.1;
        listGroupsControlPanel.add(listGroupsListLabel, gridBagConstraints1);

        // Preferred and minimum sizes are taken from the list before its model is set, so they
        // reflect the empty list rather than the groups loaded later.
        listGroupsListScrollPane.setPreferredSize(listGroupsList.getPreferredScrollableViewportSize());
        listGroupsListScrollPane.setMaximumSize(new java.awt.Dimension(2000000000, 2000000000));
        listGroupsListScrollPane.setBackground(Color.white);
        listGroupsListScrollPane.setMinimumSize(listGroupsList.getPreferredScrollableViewportSize());
        listGroupsList.setBorder(new EtchedBorder());
        // Single selection keeps the min selection index, which both the selection listener and
        // delete read, equal to the one selected row.
        listGroupsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listGroupsList.setModel(new MultiheadListModel(listGroupsList, uta, i18nBundle));
        // The custom renderer labels each entry with MultiheadListModel.getName, which casts the
        // entry to UTDtuGroup. It therefore suits only lists whose entries are groups.
        listGroupsList.setCellRenderer(new MultiheadListCellRenderer());
        listGroupsListScrollPane.setViewportView(listGroupsList);

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        gridBagConstraints2.weightx = 0.1;
        // The scroll pane fills both ways and has the largest vertical weight in this panel (0.8
        // against 0.1), so it takes most of any extra height.
        gridBagConstraints2.weighty = 0.8;
        listGroupsControlPanel.add(listGroupsListScrollPane, gridBagConstraints2);

        addGroupButton.setHorizontalTextPosition(SwingConstants.CENTER);
        // deleteGroupButton was constructed at the top of this method, so its default margin can
        // be copied here before its own setup runs.
        addGroupButton.setMargin(deleteGroupButton.getMargin());
        addGroupButton.setBackground(Color.lightGray);
        addGroupButton.setBorder(new BevelBorder(BevelBorder.RAISED));
        addGroupButton.setText(i18nBundle.getString("List.Button.Add"));
        addGroupButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addGroupButtonAction(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 4;
        gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
        // Add sits in column 1 and Delete in column 3 of row 4, anchored to opposite bottom
        // corners.
        gridBagConstraints3.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints3.weighty = 0.1;
        listGroupsControlPanel.add(addGroupButton, gridBagConstraints3);

        deleteGroupButton.setHorizontalTextPosition(SwingConstants.CENTER);
        deleteGroupButton.setBackground(Color.lightGray);
        deleteGroupButton.setBorder(new BevelBorder(BevelBorder.RAISED));
        deleteGroupButton.setText(i18nBundle.getString("List.Button.Delete"));
        deleteGroupButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteGroupAction(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridx = 3;
        gridBagConstraints4.gridy = 4;
        gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.anchor = GridBagConstraints.SOUTHEAST;
        gridBagConstraints4.weighty = 0.1;
        listGroupsControlPanel.add(deleteGroupButton, gridBagConstraints4);

        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 0;
        gridBagConstraints5.insets = new java.awt.Insets(0, 10, 0, 10);
        gridBagConstraints5.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints5.weightx = 0.1;
        gridBagConstraints5.weighty = 0.1;
        // The group controls go in column 0 of row 0; the detail panel is added to column 1 of the
        // same row at the end of this method.
        listGroupsPanel.add(listGroupsControlPanel, gridBagConstraints5);

        listDetailPanel.setLayout(new java.awt.GridBagLayout());

        listDetailPanel.setBackground(Color.white);
        listDetailLabel.setBackground(Color.white);
        listDetailLabel.setText(i18nBundle.getString("List.Detail"));
        listDetailLabel.setForeground(Color.black);
        listDetailLabel.setHorizontalAlignment(SwingConstants.CENTER);
        java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
        gridBagConstraints8.gridx = 1;
        gridBagConstraints8.gridy = 1;
        gridBagConstraints8.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints8.weighty = 0.1;
        listDetailPanel.add(listDetailLabel, gridBagConstraints8);

        listDetailTopPanel.setLayout(new java.awt.GridBagLayout());

        listDetailTopPanel.setBackground(Color.white);
        listDetailNameLabel.setBackground(Color.white);
        listDetailNameLabel.setText(i18nBundle.getString("List.Detail.GID"));
        listDetailNameLabel.setForeground(Color.black);
        java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
        gridBagConstraints7.gridx = 1;
        gridBagConstraints7.gridy = 1;
        gridBagConstraints7.anchor = GridBagConstraints.EAST;
        gridBagConstraints7.weighty = 0.1;
        listDetailTopPanel.add(listDetailNameLabel, gridBagConstraints7);

        listDetailName.setForeground(Color.black);
        java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.gridx = 2;
        gridBagConstraints6.gridy = 1;
        gridBagConstraints6.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints6.insets = new java.awt.Insets(0, 4, 0, 4);
        gridBagConstraints6.anchor = GridBagConstraints.WEST;
        gridBagConstraints6.weighty = 0.1;
        listDetailTopPanel.add(listDetailName, gridBagConstraints6);

        listDetailGeometryLabel.setBackground(Color.white);
        listDetailGeometryLabel.setText(i18nBundle.getString("List.Detail.Geometry"));
        listDetailGeometryLabel.setForeground(Color.black);
        java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
        gridBagConstraints10.gridx = 1;
        gridBagConstraints10.gridy = 2;
        gridBagConstraints10.anchor = GridBagConstraints.EAST;
        gridBagConstraints10.weighty = 0.1;
        listDetailTopPanel.add(listDetailGeometryLabel, gridBagConstraints10);

        listDetailGeometry.setForeground(Color.black);
        java.awt.GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
        gridBagConstraints9.gridx = 2;
        gridBagConstraints9.gridy = 2;
        gridBagConstraints9.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints9.insets = new java.awt.Insets(0, 4, 0, 4);
        gridBagConstraints9.anchor = GridBagConstraints.WEST;
        gridBagConstraints9.weighty = 0.1;
        listDetailTopPanel.add(listDetailGeometry, gridBagConstraints9);

        java.awt.GridBagConstraints gridBagConstraints12 = new java.awt.GridBagConstraints();
        gridBagConstraints12.gridx = 1;
        gridBagConstraints12.gridy = 2;
        gridBagConstraints12.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints12.gridheight = 2;
        gridBagConstraints12.weighty = 0.1;
        // The name/geometry panel spans rows 2 and 3, so the DTU list block starts at row 4.
        listDetailPanel.add(listDetailTopPanel, gridBagConstraints12);

        listDetailBottomPanel.setLayout(new BorderLayout());

        listDetailBottomPanel.setBackground(Color.white);
        listDetailDtuListTitleLabel.setBackground(Color.white);
        listDetailDtuListTitleLabel.setText(i18nBundle.getString("List.Detail.Dtus.Title"));
        listDetailDtuListTitleLabel.setForeground(Color.black);
        listDetailDtuListTitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        listDetailBottomPanel.add(listDetailDtuListTitleLabel, "North");

        listDetailDtuListScrollPane.setPreferredSize(listDetailDtuList.getPreferredScrollableViewportSize());
        listDetailDtuListScrollPane.setBackground(Color.white);
        listDetailDtuListScrollPane.setMinimumSize(listDetailDtuList.getPreferredScrollableViewportSize());
        listDetailDtuList.setBorder(new EtchedBorder());
        // The model here only holds the ID strings that newList supplies. This list keeps the
        // default renderer, because the custom one casts each entry to UTDtuGroup.
        listDetailDtuList.setModel(new MultiheadListModel(listDetailDtuList, uta, i18nBundle));
        listDetailDtuListScrollPane.setViewportView(listDetailDtuList);

        listDetailBottomPanel.add(listDetailDtuListScrollPane, "Center");

        java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
        gridBagConstraints11.gridx = 1;
        gridBagConstraints11.gridy = 4;
        gridBagConstraints11.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints11.gridheight = GridBagConstraints.RELATIVE;
        gridBagConstraints11.fill = GridBagConstraints.VERTICAL;
        // Vertical fill with weight 0.7 lets the DTU list area grow with the frame height.
        gridBagConstraints11.weighty = 0.7;
        listDetailPanel.add(listDetailBottomPanel, gridBagConstraints11);

        // This transparent filler in column 1 of row 5 takes the extra width (weightx 0.1),
        // leaving the Exit button in column 2 at its preferred width.
        listButtonFillPanel.setOpaque(false);
        java.awt.GridBagConstraints gridBagConstraints12X = new java.awt.GridBagConstraints();
        gridBagConstraints12X.gridx = 1;
        gridBagConstraints12X.gridy = 5;
        gridBagConstraints12X.gridwidth =GridBagConstraints.RELATIVE;
        gridBagConstraints12X.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints12X.weightx = 0.1;
        listDetailPanel.add(listButtonFillPanel, gridBagConstraints12X);

        listExitButton.setHorizontalTextPosition(SwingConstants.CENTER);
        listExitButton.setMargin(deleteGroupButton.getMargin());
        listExitButton.setBackground(Color.lightGray);
        listExitButton.setBorder(new BevelBorder(BevelBorder.RAISED));
        listExitButton.setText(i18nBundle.getString("Exit"));
        listExitButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                hastaLaVista(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints13 = new java.awt.GridBagConstraints();
        gridBagConstraints13.gridx = 2;
        gridBagConstraints13.gridy = 5;
        gridBagConstraints13.weighty = 0.1;
        listDetailPanel.add(listExitButton, gridBagConstraints13);

        java.awt.GridBagConstraints gridBagConstraints16 = new java.awt.GridBagConstraints();
        gridBagConstraints16.gridx = 1;
        gridBagConstraints16.gridy = 0;
        gridBagConstraints16.insets = new java.awt.Insets(0, 10, 0, 10);
        gridBagConstraints16.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints16.weighty = 0.1;
        listGroupsPanel.add(listDetailPanel, gridBagConstraints16);

        getContentPane().add(listGroupsPanel, "Center");

    }

    /**
     * Exit button handler; ends the JVM with status 0.
     */
    private void hastaLaVista(java.awt.event.ActionEvent evt) {
        System.exit(0);
    }

    /**
     * Opens a new CreateConfig dialog, passing the bundle, the shared Admin and the group list's
     * model. This method itself does not reload the list.
     */
    private void addGroupButtonAction(java.awt.event.ActionEvent evt) {
        createConfig = new CreateConfig(i18nBundle, uta, 
            ((MultiheadListModel) listGroupsList.getModel()));
        createConfig.show();
    }

    /**
     * Deletes the selected group after an OK/Cancel confirmation; nothing happens when the list is
     * empty or nothing is selected (index -1). After the delete, "MULTIHEAD" is synced with an
     * empty array, the model reloads, and the last row is selected.
     */
    private void deleteGroupAction(java.awt.event.ActionEvent evt) {
            MultiheadListModel model = (MultiheadListModel)listGroupsList.
            getModel();
        // JList's default selection model is a DefaultListSelectionModel, which this cast relies
        // on.
        DefaultListSelectionModel m = (DefaultListSelectionModel)listGroupsList.
                getSelectionModel();
        int index = m.getMinSelectionIndex();
        if (model.getSize() > 0 && index >= 0) {
            UTDtuGroup s = (UTDtuGroup)model.getElementAt(index);
            // The group ID read here is the key passed to delDtuGrpByDtuGID.
            String Dname = s.getDtuGroupID();
            if (JOptionPane.showConfirmDialog(this, 
                    i18nBundle.getString("CreateWizard.Check.Delete"),
                    i18nBundle.getString("Warning.Title"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) ==
                    JOptionPane.OK_OPTION) {
                uta.delDtuGrpByDtuGID(Dname, "MULTIHEAD");
                uta.syncGroup("MULTIHEAD", new String[0]);
                // update fires a contents-changed event from index 0, so the data listener first
                // selects row 0. The next lines then move the selection to the last row, for
                // example index 2 when three groups remain.
                model.update();
                if (model.getSize() > 0)
                    m.setSelectionInterval(model.getSize() - 1, 
                        model.getSize() - 1); }
        }
        
    }

        
    /**
     * Wires the group list to the detail area and then does the first load. The listeners must be
     * attached before update runs, or the initial contents-changed event would neither select row
     * 0 nor fill the details.
     */
    private void initMoreComponents() {
        listGroupsList.getSelectionModel().addListSelectionListener(
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent evt) {
                    // Events fired while the selection is still adjusting, such as during a mouse
                    // drag, are skipped, so the details are rebuilt once when it settles.
                    if (!evt.getValueIsAdjusting())
                        listGroupsSelectionChanged(
                            ((ListSelectionModel) evt.
                            getSource()).getMinSelectionIndex());
                }
            });
        // Every kind of data event is routed to listContentsChanged with the event's first index,
        // which MultiheadListModel always sets to 0.
        listGroupsList.getModel().addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent evt) {
                    listContentsChanged(listGroupsList, evt.getIndex0()); }
            public void intervalRemoved(ListDataEvent evt) {
                listContentsChanged(listGroupsList, evt.getIndex0()); }
            public void contentsChanged(ListDataEvent evt) { 
                listContentsChanged(listGroupsList, evt.getIndex0()); }
        });
        ((MultiheadListModel)listGroupsList.getModel()).update();

    }

    /**
     * After a model change, selects the given row and refreshes the details, or clears them when
     * the list is empty. The direct refresh is needed because setSelectedIndex fires no selection
     * event when that row was already selected, for example row 0 before and after a reload.
     */
    public void listContentsChanged(JList list, int index) {
        if (list.getModel().getSize() > 0) {
            list.setSelectedIndex(index);
            listGroupsSelectionChanged(index);
        } else {
            listGroupsSelectionChanged(-1);
        }
    }

    /**
     * Fills the detail area for the group at index, or clears it for a negative index. The group's
     * DTU IDs replace the second list's contents through newList, so that list follows the current
     * selection.
     */
    private void listGroupsSelectionChanged(int index) {
        MultiheadListModel dtus = (MultiheadListModel)listDetailDtuList.
            getModel();
        if (index < 0) {
            listDetailName.setText(null);
            listDetailGeometry.setText(null);
            dtus.newList(new String[0]);
        } else {
            UTDtuGroup s = (UTDtuGroup)((MultiheadListModel)listGroupsList.
                getModel()).getElementAt(index);
            // For private data "geometry=1x1 geometry=2x1" the geometry label shows "2x1"; any
            // text after that last value is shown too.
            String priv = s.getPrivateData();
            listDetailName.setText(s.getDtuGroupID());
            // Geometry is whatever follows the last "geometry=" in the private data
            listDetailGeometry.setText(priv.substring(priv.
                lastIndexOf("geometry=") + "geometry=".
                length()));
            String[] dtuNames = s.getDtuCIDs();
            dtus.newList(dtuNames);
        }
    }

    /**
     * These widgets are created in initComponents. The selection code later reads and updates
     * listGroupsList, listDetailDtuList, listDetailName and listDetailGeometry.
     */
    private javax.swing.JPanel listDetailBottomPanel;
    private javax.swing.JLabel listDetailDtuListTitleLabel;
    private javax.swing.JList listDetailDtuList;
    private javax.swing.JLabel listDetailGeometryLabel;
    private javax.swing.JLabel listDetailGeometry;
    private javax.swing.JLabel listDetailNameLabel;
    private javax.swing.JButton listExitButton;
    private javax.swing.JLabel legalNoticeLabel;
    private javax.swing.JPanel listGroupsControlPanel;
    private javax.swing.JButton deleteGroupButton;
    private javax.swing.JButton addGroupButton;
    private javax.swing.JLabel bannerLabel;
    private javax.swing.JPanel listButtonFillPanel;
    private javax.swing.JPanel listDetailPanel;
    private javax.swing.JPanel listDetailTopPanel;
    private javax.swing.JScrollPane listDetailDtuListScrollPane;
    private javax.swing.JLabel listDetailName;
    private javax.swing.JPanel listGroupsPanel;
    private javax.swing.JScrollPane listGroupsListScrollPane;
    private javax.swing.JLabel listDetailLabel;
    private javax.swing.JLabel listGroupsListLabel;
    private javax.swing.JList listGroupsList;

    /** Exit the Application */
    final void exitForm(java.awt.event.WindowEvent evt) {
        // Reached from the window-closing listener; ends the JVM with status 0.
        System.exit(0);
    }

    public static void main(String args[]) {        
        // Construction may exit the JVM before show is reached, for example when the process is
        // not running as uid 0.
        new MultiheadConfig().show();        
    }
}
