/*
 * Runs a two-step Swing wizard that defines a multihead group of display terminals and registers
 * it through the Admin object. The first card collects a group name, a column count and a row
 * count, and verifyQueryData checks them. doIdentification then fills the second card with one
 * IdentifyButton per screen position and starts a DiscoverTerminals run. Each discovery callback
 * and each button click redraws the grid from the BindTerminals state that both handlers share.
 * When the binder reports discovery complete, Finish is enabled, and wizardDone builds a
 * UTDtuGroup from the bound terminals, submits it, and hides the frame.
 */
package admin.multihead.utmhconfig;

import auth.admin.Admin;
import auth.admin.UTDtuGroup;

import java.awt.CardLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;

/**
 * Create a multihead configuration.
 */
public class CreateConfig extends JFrame {

    public static JFrame jf;

    private JPanel createGroupsPanel;
    private JLabel createGroupsTitleLabel;
    /**
     * Holds both wizard cards under a CardLayout; only one card is visible at a time.
     */
    private JPanel createGroupsWizardPanel;
    private JPanel createSizeCardPanel;
    private JTextArea createSizeHelpText;
    private JPanel createSizePanel;
    private JLabel groupNameLabel;
    private JTextField groupNameTextField;
    private JLabel colsLabel;
    private JTextField colsTextField;
    private JLabel rowsLabel;
    private JTextField rowsTextField;
    private JPanel sizeButtonsPanel;
    private JPanel jPanel2;
    private JButton createSizeCancelButton;
    private JButton queryOKButton;
    private JPanel identifyTerminalsCardPanel;
    private JTextArea createIdentifyHelpText;
    private JPanel layoutPanel;
    private JPanel terminalLayoutPanel;
    private JScrollPane terminalsScrollPane;
    private JPanel terminalsPanel;
    private JPanel terminalsLayoutControlPanel;
    /**
     * Shows the ID of the terminal currently being bound; drawButtons updates it and clears it
     * when discovery finishes.
     */
    private JLabel smartCardIcon;
    private JPanel identifyButtonsPanel;
    private JPanel jPanel4;
    private JButton cancelButton;
    private JButton finishButton;

    /** Creates a new instance of CreateConfig using the default i18nBundle
        and no Admin object. */
    public CreateConfig() {
        // Passes no Admin object and no list model, so verifyQueryData can never accept a group
        // name from a frame built this way, and wizardDone skips the list refresh.
        this(ResourceBundle.getBundle("MHConfig"), null, null);
    }

    /** Creates a new instance of CreateConfig with the given parms. */
    public CreateConfig(ResourceBundle i18nBundle, Admin uta, MultiheadListModel listModel) {
        // uta and listModel are only read by button handlers, so assigning listModel after the
        // components are built is early enough.
        this.uta = uta;
        createConfigCommon(i18nBundle);
        this.listModel = listModel;
    }

    /** Common code for all constructors. */
    public void createConfigCommon(ResourceBundle i18nBundle) {
        // The field initializer has already read the UTImageRoot system property before this body
        // runs; falling back to "." keeps the icon path concatenation in initComponents from
        // failing on null, giving "./smartcard.gif".
        if (imageRoot == null)
            imageRoot = ".";
        // The bundle is static, so this replaces it for every instance; it must be set before
        // initComponents, which reads every label text from it.
        CreateConfig.i18nBundle = i18nBundle;
        initComponents();
        // CardLayout reports the largest card's preferred size, so pack sizes the frame to fit
        // whichever card is bigger.
        pack();
    }

    /** Builds the components of the Create Configuration wizard. */
    private void initComponents() {

        createGroupsPanel = new JPanel();
        createGroupsTitleLabel = new JLabel();
        createGroupsWizardPanel = new JPanel();
        createSizeCardPanel = new JPanel();
        createSizeHelpText = new JTextArea();
        createSizePanel = new JPanel();
        groupNameLabel = new JLabel();
        groupNameTextField = new JTextField();
        colsLabel = new JLabel();
        colsTextField = new JTextField();
        rowsLabel = new JLabel();
        rowsTextField = new JTextField();
        sizeButtonsPanel = new JPanel();
        jPanel2 = new JPanel();
        createSizeCancelButton = new JButton();
        queryOKButton = new JButton();
        identifyTerminalsCardPanel = new JPanel();
        createIdentifyHelpText = new JTextArea();
        layoutPanel = new JPanel();
        terminalLayoutPanel = new JPanel();
        terminalsScrollPane = new JScrollPane();
        terminalsPanel = new JPanel();
        terminalsLayoutControlPanel = new JPanel();
        smartCardIcon = new JLabel();
        identifyButtonsPanel = new JPanel();
        jPanel4 = new JPanel();
        cancelButton = new JButton();
        finishButton = new JButton();

        // The content pane holds only createGroupsPanel, laid out along the X axis.
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));

        setBackground(java.awt.Color.white);
        setTitle(i18nBundle.getString("Title.Bar"));
        // Closing the window calls exitForm, which does nothing, so the frame's default close
        // operation decides what happens; nothing here changes that default.
        addWindowListener(new java.awt.event.WindowAdapter() {
                public void windowClosing(java.awt.event.WindowEvent evt) {
                    exitForm(evt);
                }
            });

        createGroupsPanel.setLayout(new GridBagLayout());

        // Title label sits in row 0 and stretches horizontally; the wizard panel goes in row 1
        // below it.
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridheight = 1;
        gridBagConstraints1.gridwidth = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.CENTER;

        createGroupsPanel.setBackground(java.awt.Color.white);
        createGroupsPanel.setAlignmentX(0.0F);
        createGroupsTitleLabel.setOpaque(true);
        createGroupsTitleLabel.setBackground(new java.awt.Color(255, 255, 204));
        createGroupsTitleLabel.setAlignmentY(1.0F);
        createGroupsTitleLabel.setAlignmentX(0.5F);
        createGroupsTitleLabel.setBorder(new EtchedBorder());
        createGroupsTitleLabel.setText(i18nBundle.getString("QueryRC.Title"));
        createGroupsTitleLabel.setForeground(java.awt.Color.black);
        createGroupsTitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        createGroupsTitleLabel.setFont(new java.awt.Font("Serif", 0, 18));
        createGroupsTitleLabel.setHorizontalTextPosition(SwingConstants.LEFT);

        createGroupsPanel.add(createGroupsTitleLabel, gridBagConstraints1);

        // The first card added ("createSizeCard") is the one CardLayout shows initially;
        // doIdentification switches by name, so the names used with add must match the string
        // passed to show.
        createGroupsWizardPanel.setLayout(new CardLayout());
        createGroupsWizardPanel.setMaximumSize(new java.awt.Dimension(32768, 32768));
        createGroupsWizardPanel.setBackground(java.awt.Color.red);
        createGroupsWizardPanel.setAlignmentY(0.0F);
        createSizeCardPanel.setLayout(new GridBagLayout());

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        // The help text spans two grid rows in column 0, so it runs beside both the form cell and
        // the button row.
        gridBagConstraints1.gridheight = 2;
        gridBagConstraints1.gridwidth = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.CENTER;

        createSizeCardPanel.setOpaque(false);
        createSizeHelpText.setLineWrap(true);
        createSizeHelpText.setPreferredSize(new java.awt.Dimension(200, 175));
        createSizeHelpText.setWrapStyleWord(true);
        createSizeHelpText.setBackground(new java.awt.Color(255, 255, 204));
        createSizeHelpText.setBorder(new EtchedBorder());
        createSizeHelpText.setMinimumSize(createSizeHelpText.getPreferredSize());
        createSizeHelpText.setText(i18nBundle.getString("Help.CreateWizard.Size"));
        createSizeHelpText.setEditable(false);

        createSizeCardPanel.add(createSizeHelpText, gridBagConstraints1);

        createSizePanel.setLayout(new GridBagLayout());

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        // Grid rows 0 to 3 of createSizePanel hold nothing and take no height, so name, columns
        // and rows stack from the top in rows 4, 5 and 6.
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.gridheight = 1;
        gridBagConstraints1.gridwidth = 1;

        createSizePanel.setBackground(java.awt.Color.white);
        // One bold font is shared by the three labels; the label height is this font's line height
        // and the width is fixed at 105.
        Font font = new Font("SansSerif", Font.BOLD, 10);
        groupNameLabel.setPreferredSize(new java.awt.Dimension(105, getFontMetrics(font).getHeight()));
        groupNameLabel.setMaximumSize(groupNameLabel.getPreferredSize());
        groupNameLabel.setAlignmentY(0.0F);
        groupNameLabel.setMinimumSize(groupNameLabel.getPreferredSize());
        groupNameLabel.setText(i18nBundle.getString("QueryRC.Name"));
        groupNameLabel.setForeground(java.awt.Color.black);
        groupNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        groupNameLabel.setFont(font);

        createSizePanel.add(groupNameLabel, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        // Columns 1 to 6 are empty and collapse to zero width, so each field sits directly right
        // of its label; REMAINDER ends the grid row.
        gridBagConstraints1.gridx = 7;
        gridBagConstraints1.gridy = 4;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.NONE;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.CENTER;

        groupNameTextField.setPreferredSize(new java.awt.Dimension(100, 15));
        groupNameTextField.setMaximumSize(new java.awt.Dimension(100, 15));
        groupNameTextField.setBackground(java.awt.Color.lightGray);
        groupNameTextField.setAlignmentY(0.0F);
        groupNameTextField.setBorder(new BevelBorder(BevelBorder.LOWERED));
        groupNameTextField.setAlignmentX(0.0F);
        groupNameTextField.setMinimumSize(new java.awt.Dimension(10, 10));

        createSizePanel.add(groupNameTextField, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.gridheight = 1;
        gridBagConstraints1.gridwidth = 1;

        // The column and row labels copy the name label's size so the three right-aligned labels
        // line up.
        colsLabel.setPreferredSize(groupNameLabel.getPreferredSize());
        colsLabel.setMaximumSize(groupNameLabel.getPreferredSize());
        colsLabel.setAlignmentY(0.0F);
        colsLabel.setMinimumSize(groupNameLabel.getPreferredSize());
        colsLabel.setText(i18nBundle.getString("QueryRC.Cols"));
        colsLabel.setForeground(java.awt.Color.black);
        colsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        colsLabel.setFont(font);

        createSizePanel.add(colsLabel, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 7;
        gridBagConstraints1.gridy = 5;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.NONE;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.CENTER;

        colsTextField.setPreferredSize(new java.awt.Dimension(100, 15));
        colsTextField.setMaximumSize(new java.awt.Dimension(100, 15));
        colsTextField.setBackground(java.awt.Color.lightGray);
        colsTextField.setAlignmentY(0.0F);
        colsTextField.setBorder(new BevelBorder(BevelBorder.LOWERED));
        colsTextField.setAlignmentX(0.0F);
        colsTextField.setMinimumSize(new java.awt.Dimension(10, 10));

        createSizePanel.add(colsTextField, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 6;
        gridBagConstraints1.gridheight = 1;
        gridBagConstraints1.gridwidth = 1;

        rowsLabel.setPreferredSize(groupNameLabel.getPreferredSize());
        rowsLabel.setMaximumSize(groupNameLabel.getPreferredSize());
        rowsLabel.setAlignmentY(0.0F);
        rowsLabel.setMinimumSize(groupNameLabel.getPreferredSize());
        rowsLabel.setText(i18nBundle.getString("QueryRC.Rows"));
        rowsLabel.setForeground(java.awt.Color.black);
        rowsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        rowsLabel.setFont(font);

        createSizePanel.add(rowsLabel, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 7;
        gridBagConstraints1.gridy = 6;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.NONE;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.CENTER;

        rowsTextField.setPreferredSize(new java.awt.Dimension(100, 15));
        rowsTextField.setMaximumSize(new java.awt.Dimension(100, 15));
        rowsTextField.setBackground(java.awt.Color.lightGray);
        rowsTextField.setAlignmentY(0.0F);
        rowsTextField.setBorder(new BevelBorder(BevelBorder.LOWERED));
        rowsTextField.setAlignmentX(0.0F);
        rowsTextField.setMinimumSize(new java.awt.Dimension(10, 10));

        createSizePanel.add(rowsTextField, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridheight = 1;
        gridBagConstraints1.gridwidth = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        // The weights give the form cell all extra space in the card, while the help text and
        // button row keep their preferred sizes.
        gridBagConstraints1.weightx = 0.1;
        gridBagConstraints1.weighty = 0.1;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.CENTER;

        createSizeCardPanel.add(createSizePanel, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridheight = 1;
        gridBagConstraints1.gridwidth = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.CENTER;

        sizeButtonsPanel.setLayout(new BoxLayout(sizeButtonsPanel, BoxLayout.X_AXIS));

        sizeButtonsPanel.setBackground(java.awt.Color.white);
        // This empty panel is the first child of an X-axis box and has an unbounded maximum size,
        // so it absorbs spare width and pushes Cancel and OK to the right edge.
        jPanel2.setOpaque(false);
        sizeButtonsPanel.add(jPanel2);

        createSizeCancelButton.setBackground(java.awt.Color.lightGray);
        createSizeCancelButton.setBorder(new BevelBorder(BevelBorder.RAISED));
        createSizeCancelButton.setText(i18nBundle.getString("Cancel"));
        createSizeCancelButton.setHorizontalAlignment(SwingConstants.RIGHT);
        // Both Cancel buttons route to createCancelled, so cancelling from either card behaves the
        // same.
        createSizeCancelButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    createCancelled(evt);
                }
            });

        sizeButtonsPanel.add(createSizeCancelButton);

        queryOKButton.setMargin(new java.awt.Insets(100, 100, 0, 0));
        queryOKButton.setBackground(java.awt.Color.lightGray);
        queryOKButton.setBorder(new BevelBorder(BevelBorder.RAISED));
        queryOKButton.setAlignmentX(0.5F);
        queryOKButton.setText(i18nBundle.getString("OK"));
        queryOKButton.setHorizontalAlignment(SwingConstants.RIGHT);
        // OK only moves on to the identify card if verifyQueryData accepts the input.
        queryOKButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    queryOKButtonActionPerformed(evt);
                }
            });

        sizeButtonsPanel.add(queryOKButton);

        createSizeCardPanel.add(sizeButtonsPanel, gridBagConstraints1);

        // Card name used by CardLayout; must match the name given to show.
        createGroupsWizardPanel.add(createSizeCardPanel, "createSizeCard");

        identifyTerminalsCardPanel.setLayout(new GridBagLayout());

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridheight = 2;
        gridBagConstraints1.gridwidth = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.CENTER;

        identifyTerminalsCardPanel.setMaximumSize(new java.awt.Dimension(65535, 65535));
        identifyTerminalsCardPanel.setBackground(java.awt.Color.white);
        createIdentifyHelpText.setLineWrap(true);
        // Copies the first help text's size so the left column keeps its width when the cards
        // switch.
        createIdentifyHelpText.setPreferredSize(createSizeHelpText.getPreferredSize());
        createIdentifyHelpText.setWrapStyleWord(true);
        createIdentifyHelpText.setBackground(new java.awt.Color(255, 255, 204));
        createIdentifyHelpText.setBorder(new EtchedBorder());
        createIdentifyHelpText.setMinimumSize(createSizeHelpText.getPreferredSize());
        createIdentifyHelpText.setText(i18nBundle.getString("Help.CreateWizard.Identify"));
        createIdentifyHelpText.setEditable(false);

        identifyTerminalsCardPanel.add(createIdentifyHelpText, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridheight = 1;
        gridBagConstraints1.gridwidth = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 0.1;
        gridBagConstraints1.weighty = 0.1;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.CENTER;

        layoutPanel.setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.gridheight = 1;
        gridBagConstraints2.gridwidth = 1;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.CENTER;
        gridBagConstraints2.weighty = 0.1;

        layoutPanel.setOpaque(false);
        layoutPanel.setBackground(java.awt.Color.white);
        terminalLayoutPanel.setLayout(new BoxLayout(terminalLayoutPanel, BoxLayout.X_AXIS));

        terminalLayoutPanel.setOpaque(false);
        terminalLayoutPanel.setBackground(java.awt.Color.white);
        terminalsScrollPane.setBackground(java.awt.Color.white);
        terminalsPanel.setBackground(java.awt.Color.white);
        // terminalsPanel stays empty until doIdentification adds the button grid; the scroll pane
        // lets a large grid scroll.
        terminalsScrollPane.setViewportView(terminalsPanel);

        terminalLayoutPanel.add(terminalsScrollPane);

        layoutPanel.add(terminalLayoutPanel, gridBagConstraints2);

        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.gridheight = 1;
        gridBagConstraints2.gridwidth = 1;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.CENTER;
        gridBagConstraints2.weightx = 0.1;

        terminalsLayoutControlPanel.setBackground(java.awt.Color.white);
        // The icon file is loaded relative to imageRoot.
        smartCardIcon.setIcon(new ImageIcon(imageRoot.concat("/smartcard.gif")));
        // This initial text is replaced by the current terminal ID on the first drawButtons call.
        smartCardIcon.setText("IEEE802.123456789abc");
        smartCardIcon.setForeground(java.awt.Color.black);
        smartCardIcon.setHorizontalTextPosition(SwingConstants.LEFT);

        terminalsLayoutControlPanel.add(smartCardIcon);

        layoutPanel.add(terminalsLayoutControlPanel, gridBagConstraints2);

        identifyTerminalsCardPanel.add(layoutPanel, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridheight = 1;
        gridBagConstraints1.gridwidth = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.CENTER;

        identifyButtonsPanel.setLayout(new BoxLayout(identifyButtonsPanel, BoxLayout.X_AXIS));

        identifyButtonsPanel.setOpaque(false);
        identifyButtonsPanel.setBackground(java.awt.Color.white);
        jPanel4.setOpaque(false);
        // Same spacer role as jPanel2: it pushes Cancel and Finish to the right.
        identifyButtonsPanel.add(jPanel4);

        cancelButton.setBackground(java.awt.Color.lightGray);
        cancelButton.setBorder(new BevelBorder(BevelBorder.RAISED));
        cancelButton.setText(i18nBundle.getString("Cancel"));
        cancelButton.setHorizontalAlignment(SwingConstants.RIGHT);
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    createCancelled(evt);
                }
            });

        identifyButtonsPanel.add(cancelButton);

        finishButton.setBackground(java.awt.Color.lightGray);
        finishButton.setBorder(new BevelBorder(BevelBorder.RAISED));
        finishButton.setText(i18nBundle.getString("Finish"));
        finishButton.setHorizontalAlignment(SwingConstants.RIGHT);
        // Finish stays disabled until discoveryMade sees the binder report discovery complete.
        finishButton.setEnabled(false);
        finishButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    wizardDone(evt);
                }
            });

        identifyButtonsPanel.add(finishButton);

        identifyTerminalsCardPanel.add(identifyButtonsPanel, gridBagConstraints1);

        createGroupsWizardPanel.add(identifyTerminalsCardPanel, "identifyTerminalsCard");

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridheight = 1;
        gridBagConstraints1.gridwidth = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 0.1;
        gridBagConstraints1.weighty = 0.1;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.CENTER;

        // The wizard panel's weights let it take all extra space below the title.
        createGroupsPanel.add(createGroupsWizardPanel, gridBagConstraints1);

        getContentPane().add(createGroupsPanel);

    }

    /** Add the configured group and remove the wizard from the display. */
    private void wizardDone(ActionEvent evt) {
        // Does nothing unless discovery has finished, which also matches when Finish becomes
        // enabled.
        if (binder.isDiscoveryCompleted()) {
            int errorCode;
            UTDtuGroup grp = new UTDtuGroup();
            // redraw the buttons and get the number of terminals
            int nDTUs = drawButtons(binder.getNextToBind());
            // assign values to UTDtuGroup
            grp.setDtuGroupID(groupNameTextField.getText());
            grp.setDtuGroupType("MULTIHEAD");
            // Columns come first: cols 4 and rows 2 give "geometry=4x2".
            grp.setPrivateData("geometry=".concat(String.valueOf(cols).concat("x").concat(String.valueOf(rows))));
            grp.setPrimaryIdx(binder.getPrimaryIdx());
            grp.setNDtus(nDTUs);
            // The terminal IDs are in slot order, slot = row * cols + col, matching the button
            // indices.
            grp.setDtuCIDs(binder.getTerminals());
            // ask the Admin util to add the new DTU group
            if ((errorCode = uta.doAddDtuGrp(grp, 0)) != 0) {
                // problem adding the new group
                String msg;
                // The default branch sits between cases, which Java allows; any unlisted code,
                // such as -5, falls to "Add.Error.Other".
                switch (errorCode) {
                case -3:
                    msg = "Add.Error.AUTH_FAILED";
                    break;
                case -7:
                    msg = "Add.Error.EXISTS";
                    break;
                case -6:
                    msg = "Add.Error.INVARGS";
                    break;
                case -2:
                    msg = "Add.Error.NO_CHANGE";
                    break;
                case -4:
                    msg = "Add.Error.NOTFOUND";
                    break;
                default:
                    msg = "Add.Error.Other";
                    break;
                case -1:
                    msg = "Add.Error.ERROR";
                    break;
                case -8:
                    msg = "Add.Error.DTUINUSE";
                    break;
                }
                // The message key is resolved through the bundle, and the modal dialog blocks
                // until it is dismissed.
                JOptionPane.showMessageDialog(this, i18nBundle.getString(msg), i18nBundle.getString("Add.Error.Title"), JOptionPane.ERROR_MESSAGE);
            }
            // sync cached DtuGroup representation
            uta.syncGroup("MULTIHEAD", new String[0]);
            // listModel is null when the default constructor was used.
            if (listModel != null) {
                listModel.update();
            }
            // Only hides the frame; the frame object, discoverer and binder remain as they are.
            setVisible(false);
        }
    }

    /** Cancel and remove the wizard from the display. */
    private void createCancelled(ActionEvent evt) {
        setVisible(false);
    }

    /** Query about the configuration and number of terminals. */
    private void queryOKButtonActionPerformed(ActionEvent evt) {
        // On failure verifyQueryData has already shown its own dialog, and the wizard stays on the
        // first card.
        if (verifyQueryData())
            try {
                doIdentification();
            } catch (IllegalStateException e) {
                // A discoverer that cannot be created (IOException wrapped by doIdentification)
                // ends the wizard: the frame hides, then the message is shown.
                setVisible(false);
                JOptionPane.showMessageDialog(this, e.getMessage(), i18nBundle.getString("QueryRC.Bad.Title"), JOptionPane.ERROR_MESSAGE);
            }
    }

    /** Does nothing. */
    final void exitForm(java.awt.event.WindowEvent evt) {}

    /** Identify the screen locations of the terminals. */
    private void doIdentification() {

        // The layout is set at the start of each build before buttons are added.
        terminalsPanel.setLayout(new GridBagLayout());

        // create a button for each display configured
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Each button is given its own row and column plus the column count.
                IdentifyButton btn = new IdentifyButton(i18nBundle, imageRoot, i, j, cols);
                // Row-major index: with cols 3, row 1, col 2 gives 5; verifyQueryData limits rows
                // * cols to 16, so the highest index, 15, fits the array.
                buttons[i * cols + j] = btn;
                btn.addActionListener(new java.awt.event.ActionListener() {
                        public void actionPerformed(java.awt.event.ActionEvent evt) {
                            identifyButtonAction(evt);
                        }
                    });
                GridBagConstraints constraints = new GridBagConstraints();
                // Grid position mirrors screen position: column j, row i.
                constraints.gridx = j;
                constraints.gridy = i;
                constraints.gridwidth = 1;
                constraints.gridheight = 1;
                terminalsPanel.add(btn, constraints);
            }
        }

        // Adds each scroll bar's thickness plus one pixel to the preferred size, so the grid fits
        // without the bars covering it.
        setSize(getPreferredSize().width + terminalsScrollPane.getVerticalScrollBar().getPreferredSize().width + 1, getPreferredSize().height + terminalsScrollPane.getHorizontalScrollBar().getPreferredSize().height + 1);

        // show the identify card
        CardLayout cl = (CardLayout)(createGroupsWizardPanel.getLayout());
        // Switches to the second card by the name it was registered with.
        cl.show(createGroupsWizardPanel, "identifyTerminalsCard");

        try {
            // Discovery is sized for rows * cols terminals; the IOException becomes an
            // IllegalStateException whose message queryOKButtonActionPerformed shows.
            discoverer = new DiscoverTerminals(i18nBundle, rows * cols);
        } catch (IOException e) {
            System.err.println(e);
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }

        // start discovery of terminals
        discoverer.addDiscoveryListener(new Runnable() {
                // Each discovery event redraws the grid through discoveryMade.
                public void run() {
                    discoveryMade();
                }
            }
                                        );
        // The binder is stored before start, because discoveryMade and drawButtons read it and
        // must not find it null once discovery runs.
        binder = discoverer.getBinder();
        discoverer.start();

    }

    /** An error in the user input. */
    private void inputError(String msgKey) {
        // Both the message and the title are bundle keys, resolved here.
        JOptionPane.showMessageDialog(this, i18nBundle.getString(msgKey), i18nBundle.getString("QueryRC.Bad.Title"), JOptionPane.ERROR_MESSAGE);
    }

    /** Check that the configuration and number of terminals are sensible. */
    private boolean verifyQueryData() {
        // get and check group name
        boolean groupNameInvalid = true;
        // without an Admin object the name cannot be checked
        String[] reason = { "Error.Config.Message" };
        // isValidGroupName gets this one-element array, and whatever key reason[0] holds
        // afterwards is the one shown.
        try {
            groupName = groupNameTextField.getText();
            // If uta is null the call throws, the catch swallows it, groupNameInvalid stays true,
            // and the default key is reported.
            groupNameInvalid = !uta.isValidGroupName(groupName, reason);
        } catch (NullPointerException e) {}
        if (groupNameInvalid) {
            inputError(reason[0]);
            return false;
        }
        // get and check rows
        boolean rowsInvalid = true;
        try {
            // The rows field is set even when the value is out of range; a parse failure leaves
            // the previous value and rowsInvalid true.
            rows = Integer.parseInt(rowsTextField.getText());
            // Accepts 1 to 16 inclusive.
            rowsInvalid = (rows <= 0) || (16 < rows);
        } catch (NumberFormatException e) {} catch (NullPointerException e) {}
        if (rowsInvalid) {
            inputError("QueryRC.Bad.Rows");
            return false;
        }
        // get and check cols
        boolean colsInvalid = true;
        try {
            // Same rules as rows: 1 to 16, and a parse failure or missing text leaves colsInvalid
            // true.
            cols = Integer.parseInt(colsTextField.getText());
            colsInvalid = (cols <= 0) || (16 < cols);
        } catch (NumberFormatException e) {} catch (NullPointerException e) {}
        if (colsInvalid) {
            inputError("QueryRC.Bad.Cols");
            return false;
        }
        // check general specification
        if (rows * cols <= 1) {
            inputError("QueryRC.Bad.Few");
            return false;
        }
        // 4x4 = 16 passes, while 3x6 = 18 is rejected; this cap matches the 16-slot buttons array.
        if (16 < rows * cols) {
            inputError("QueryRC.Bad.Many");
            return false;
        }
        // if we get here, all data is valid
        return true;
    }

    /** Event handler for the Identification buttons. */
    private void identifyButtonAction(ActionEvent evt) {
        // The source is always an IdentifyButton, since this listener is only attached to those.
        int clickedRow = ((IdentifyButton)(evt.getSource())).getRow();
        int clickedCol = ((IdentifyButton)(evt.getSource())).getCol();
        // Same row-major formula as doIdentification, so the slot matches the button's array
        // index.
        int nextToBind = clickedRow * cols + clickedCol;
        // Points the binder at the clicked slot, then redraws so that slot shows as next.
        binder.setNextToBind(nextToBind);
        drawButtons(nextToBind);
    }

    /** Event handler for discovery of a terminal. */
    private void discoveryMade() {
        // Redraws using the binder's current next slot before checking for completion.
        drawButtons(binder.getNextToBind());
        // if discovery is completed, enable "Finish" and update helptext
        if (binder.isDiscoveryCompleted()) {
            // Once complete, the help text switches to the done message and Finish is enabled.
            createIdentifyHelpText.setText(i18nBundle.getString("Help.CreateWizard.Done"));
            finishButton.setEnabled(true);
        }
    }

    /** Update the identification buttons and return the number of terminals. */
    private int drawButtons(int nextToBind) {
        // The terminals array is indexed by slot; a null entry marks a slot with no terminal bound
        // yet.
        String[] ctids = binder.getTerminals();
        for (int i = 0; i < ctids.length; i++) {
            // The next slot shows the pending terminal ID even if it already holds an assigned
            // one.
            if (i == nextToBind) {
                // Each slot index is used directly as a button index, so the terminals array must
                // not be longer than the rows * cols buttons built in doIdentification.
                buttons[i].setNext(binder.getPendingTerminalID());
            } else {
                if (ctids[i] == null) {
                    buttons[i].setUnassigned();
                } else {
                    buttons[i].setAssigned(ctids[i]);
                }
            }
        }
        if (!binder.isDiscoveryCompleted()) {
            // While discovery runs, the label shows the terminal now being bound.
            smartCardIcon.setText(binder.getCurrentTerminalID());
        } else {
            // After completion both the text and the icon are cleared.
            smartCardIcon.setText("");
            smartCardIcon.setIcon(null);
        }
        // wizardDone stores this length as the group's terminal count.
        return ctids.length;
    }

    /** Entry point for testing purposes. */
    public static void main(String[] args) {
        // Uses the no-Admin constructor, so every group name is rejected and the wizard cannot
        // leave the first card.
        new CreateConfig().show();
    }

    // Variable declarations
    public static ResourceBundle i18nBundle = null;

    /**
     * Set by verifyQueryData; wizardDone reads the group ID from the text field itself.
     */
    private String groupName = null;

    /**
     * rows and cols are set by verifyQueryData and then used for the button grid, slot indices and
     * the geometry string.
     */
    private int rows = 0;
    private int cols = 0;

    /**
     * Sixteen slots, the largest rows * cols that verifyQueryData accepts.
     */
    private IdentifyButton[] buttons = new IdentifyButton[16];

    /**
     * discoverer and binder stay null until doIdentification runs, after OK has been accepted.
     */
    private DiscoverTerminals discoverer = null;

    private BindTerminals binder = null;

    /**
     * The no-argument constructor leaves uta null, so name validation falls into its catch.
     */
    private Admin uta = null;
    private MultiheadListModel listModel = null;

    private static final int rowOffset = 130;
    private static final int colOffset = 225;

    /**
     * Read when the instance is created; createConfigCommon replaces null with ".".
     */
    private String imageRoot = System.getProperty("UTImageRoot");

}
