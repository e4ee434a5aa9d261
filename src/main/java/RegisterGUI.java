/*
 * Shows an AWT form that registers the token given with -t under a name the user types. The
 * constructor parses options and builds a CardLayout with a form card and an error card. It then
 * connects to the admin service and switches straight to the error card if the token is disabled
 * or already mapped to a logical ID. The register button checks the fields, optionally checks the
 * account through native validateUser, adds the user, shows a confirmation and exits after four
 * seconds. okAction, written by showError and read by the OK handler, decides whether OK returns
 * to the form or ends the process.
 */
import auth.admin.Admin;
import auth.sdk.ParseOptions;
import auth.sdk.RawToken;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class RegisterGUI extends Frame {
	static final String SERVER_NAME = "localhost";
	static final int SERVER_PORT = 7007;
	/**
	 * Values for okAction. FLIP_CARD makes OK return to the form, and EXIT makes it close the
	 * admin connection and end with status 1.
	 */
	static final int FLIP_CARD = 1;
	static final int EXIT = 2;
	private Panel cardHolder;
	private Panel mainCard;
	private Panel errorCard;
	private Panel messagePanel;
	private Panel fieldsPanel;
	private Panel buttonsPanel;
	private Panel legalPanel;
	private Label headlineLabel;
	private Label messageLabel[];
	private Label tokenCap;
	private Label tokenLabel;
	private Label nameCap;
	private Label unameCap;
	private Label passwdCap;
	private Label legalLabel;
	private TextField nameTF;
	private TextField unameTF;
	private TextField passwdTF;
	private Button registerButton;
	private Button resetButton;
	private Button okButton;
	private Button exitButton;
	private CMultiLineLabel errorMessage;
	private int okAction = FLIP_CARD;
	private Admin uta;
	private ResourceBundle rb;
	/**
	 * Cleared by -p. When it is false the username and password fields are never created, so every
	 * use of unameTF and passwdTF is guarded by this flag.
	 */
	private boolean validateNeeded = true;

	static
	{
		// Runs at class initialisation, before main, so a missing native library stops the program
		// before any window appears.
		System.loadLibrary("register");
	}
	public native boolean validateUser(String u, String p);

	public static void main(String[] args) {
		(new RegisterGUI(args)).setVisible(true);
	}

	public RegisterGUI(String[] args) {
		String tokenId = null;

		try {
			// Every label and message comes from this bundle, so without it the program exits with
			// status 1 before parsing options.
			rb = ResourceBundle.getBundle("Register");
		} catch (MissingResourceException e) {
			System.err.print("Error: could not find resource bundle\n");
			System.exit(1);
		}

		// The loop reads -t as a String holding the token ID and treats -p as a flag. Any other
		// key formats po.errorOpt into the message, prints usage and exits with status 1.
		ParseOptions po = new ParseOptions(args, "t:p");

		Enumeration opts = po.keys();
		while (opts.hasMoreElements()) {
			Character opt = (Character) opts.nextElement();
			Object value = po.getValue(opt);

			switch (opt.charValue()) {
			case 'p':
				validateNeeded = false;
				break;
			case 't':
				tokenId = (String) value;
		 		break;
			default:
				String errmsg = simple_msg(
					"Errors.CommandLine.InvalidOption",
					po.errorOpt);
				System.err.print(errmsg + "\n");
				usage();
				System.exit(1);
			}
		}

		// Without -t there is nothing to register, so the program exits with status 1.
		if (tokenId == null) {
			String errmsg = rb.getString(
				"Errors.CommandLine.NoTokenSpecified");
			System.err.print(errmsg + "\n");
			usage();
			System.exit(1);
		}

		setLayout(new GridBagLayout());
		setVisible(false);
		setTitle(rb.getString("GUI.Title"));

		cardHolder = new Panel();
		cardHolder.setLayout(new CardLayout(0, 0));
		gridBagAdd(this, cardHolder, 0, 0, 1, 1, GridBagConstraints.CENTER,
			15, 15, 15, 15, GridBagConstraints.NONE, 0, 0);

		mainCard = new Panel(new GridBagLayout());
		// These card names are the keys passed to CardLayout.show. mainCard, added first, is the
		// one shown initially.
		cardHolder.add("mainCard", mainCard);

		errorCard = new Panel(new GridBagLayout());
		cardHolder.add("errorCard", errorCard);

		errorMessage = new CMultiLineLabel("", 1, 3);
		errorMessage.set_line_padding(6);
		gridBagAdd(errorCard, errorMessage, 0, 0, 1, 1,
			GridBagConstraints.CENTER,
			0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		okButton = new Button(rb.getString("GUI.Button.OK"));
		gridBagAdd(errorCard, okButton, 0, 1, 1, 1,
			GridBagConstraints.CENTER,
			15, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		messagePanel = new Panel(new GridBagLayout());

		headlineLabel = new Label(rb.getString("GUI.Headline"));
		headlineLabel.setFont(new Font("Dialog", Font.BOLD, 16));
		gridBagAdd(messagePanel, headlineLabel, 0, 0, 1, 1,
			GridBagConstraints.CENTER,
			0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		messageLabel = new Label[3];
		messageLabel[0] = new Label(rb.getString("GUI.Line1"));
		messageLabel[1] = new Label(rb.getString("GUI.Line2"));
		messageLabel[2] = new Label(rb.getString("GUI.Line3"));
		gridBagAdd(messagePanel, messageLabel[0], 0, 1, 1, 1,
			GridBagConstraints.WEST,
			10, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		gridBagAdd(messagePanel, messageLabel[1], 0, 2, 1, 1,
			GridBagConstraints.WEST,
			0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		gridBagAdd(messagePanel, messageLabel[2], 0, 3, 1, 1,
			GridBagConstraints.WEST,
			0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		gridBagAdd(mainCard, messagePanel, 0, 0, 1, 1,
			GridBagConstraints.CENTER,
			5, 5, 10, 5, GridBagConstraints.NONE, 0, 0);

		fieldsPanel = new Panel(new GridBagLayout());

		tokenCap = new Label(rb.getString("GUI.Caption.TokenID") + ":");
		tokenCap.setFont(new Font("Dialog", Font.BOLD, 12));
		gridBagAdd(fieldsPanel, tokenCap, 0, 0, 1, 1,
			GridBagConstraints.EAST,
			0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		// The register handler reads this label's text back as the ID to register.
		tokenLabel = new Label(tokenId);
		gridBagAdd(fieldsPanel, tokenLabel, 1, 0, 1, 1,
			GridBagConstraints.WEST,
			0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		nameCap = new Label(rb.getString("GUI.Caption.Name") + ":");
		nameCap.setFont(new Font("Dialog", Font.BOLD, 12));
		gridBagAdd(fieldsPanel, nameCap, 0, 1, 1, 1,
			GridBagConstraints.EAST,
			0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		nameTF = new TextField(20);
		gridBagAdd(fieldsPanel, nameTF, 1, 1, 1, 1,
			GridBagConstraints.WEST,
			0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		// Username and password rows occupy grid rows 2 and 3 only when validation is on. With -p
		// the form ends after the name row.
		if (validateNeeded) {
			unameCap = new Label(rb.getString(
				"GUI.Caption.UnixUsername") + ":");
			unameCap.setFont(new Font("Dialog", Font.BOLD, 12));
			gridBagAdd(fieldsPanel, unameCap, 0, 2, 1, 1,
				GridBagConstraints.EAST,
				0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

			unameTF = new TextField(20);
			gridBagAdd(fieldsPanel, unameTF, 1, 2, 1, 1,
				GridBagConstraints.WEST,
				0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		}

		if (validateNeeded) {
			passwdCap = new Label(rb.getString(
				"GUI.Caption.UnixPassword") + ":");
			passwdCap.setFont(new Font("Dialog", Font.BOLD, 12));
			gridBagAdd(fieldsPanel, passwdCap, 0, 3, 1, 1,
				GridBagConstraints.EAST,
				0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

			passwdTF = new TextField(20);
			passwdTF.setEchoChar('*');
			gridBagAdd(fieldsPanel, passwdTF, 1, 3, 1, 1,
				GridBagConstraints.WEST,
				0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		}

		gridBagAdd(mainCard, fieldsPanel, 0, 1, 1, 1,
			GridBagConstraints.CENTER,
			5, 5, 5, 5, GridBagConstraints.NONE, 0, 0);

		buttonsPanel = new Panel(new GridBagLayout());
		registerButton = new Button(rb.getString(
			"GUI.Button.RegisterToken"));
		gridBagAdd(buttonsPanel, registerButton, 0, 0, 1, 1,
			GridBagConstraints.WEST,
			0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		resetButton = new Button(rb.getString("GUI.Button.ResetFields"));
		gridBagAdd(buttonsPanel, resetButton, 1, 0, 1, 1,
			GridBagConstraints.WEST,
			0, 10, 0, 0, GridBagConstraints.NONE, 0, 0);
		exitButton = new Button(rb.getString("GUI.Button.Exit"));
		gridBagAdd(buttonsPanel, exitButton, 2, 0, 1, 1,
			GridBagConstraints.WEST,
			0, 20, 0, 0, GridBagConstraints.NONE, 0, 0);
		gridBagAdd(mainCard, buttonsPanel, 0, 2, 1, 1,
			GridBagConstraints.CENTER,
			10, 0, 10, 0, GridBagConstraints.NONE, 0, 0);

		legalPanel = new Panel(new GridBagLayout());
		legalLabel = new Label(rb.getString("GUI.legalNotice"));
		gridBagAdd(legalPanel, legalLabel, 0, 1, 1, 1,
			GridBagConstraints.WEST,
			0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);
		gridBagAdd(mainCard, legalPanel, 0, 3, 1, 1,
			GridBagConstraints.WEST,
			0, 0, 0, 0, GridBagConstraints.NONE, 0, 0);

		// Centres the frame after pack fixes its size. For example, on a 1920×1080 screen a
		// 400×300 frame lands at (760, 390), and negative coordinates are clamped to 0.
		Toolkit toolkit = getToolkit();
		if (toolkit != null) {
			Dimension screen = toolkit.getScreenSize();
			setLocation(screen.width / 2, screen.height / 2);
			pack();
			Dimension d = getSize();
			int x = screen.width / 2 - d.width / 2;
			int y = screen.height / 2 - d.height / 2;
			if (x < 0)
				x = 0;
			if (y < 0)
				y = 0;
			setLocation(x, y);
		}

		ActionL al = new ActionL();
		registerButton.addActionListener(al);
		resetButton.addActionListener(al);
		okButton.addActionListener(al);
		exitButton.addActionListener(al);

		// With no admin connection the error card is shown with EXIT and the remaining checks are
		// skipped. The constructor still returns, so main shows the frame with the error card up.
		uta = Admin.getAdmin("/etc/opt/SUNWut/utadmin.conf");
		if (uta == null) {
			showError(
				rb.getString("Errors.AdminServer") + "\n" +
				rb.getString("Errors.PleaseContact"),
				EXIT);
			return;
		}

		// A null raw token is not treated as an error, and the form stays usable. A token whose
		// enabled field is "denied", or one that already maps to a logical ID, gets the error card
		// with EXIT.
		RawToken rt = uta.getRawToken(tokenId);
		if (rt != null) {
			if (rt.enabled.equals("denied")) {
				showError(rb.getString("Errors.DisabledToken") +
					"\n" + rb.getString("Errors.PleaseContact"),
					EXIT);
				return;
			} else {
				if (uta.rawTokenIDtoLogicalTokenID(rt.getID()) !=
				    null) {
					showError(rb.getString(
						"Errors.AlreadyRegistered") +
						"\n" +
						rb.getString("Errors.PleaseContact"),
						EXIT);
					return;
				}
			}
		}
	}

	private void usage() {
		String msg = rb.getString("Errors.CommandLine.Usage") + "\n";
		System.err.print(msg);
	}

	/**
	 * Formats the bundle pattern for key with the character as its only argument. It is used to
	 * name an invalid option.
	 */
	private String simple_msg(String key, char param) {
		Character c = new Character(param);
		Object args[] = { c.toString() };
		return MessageFormat.format(rb.getString(key),args);
	}

	/**
	 * A fresh GridBagConstraints per call keeps settings from leaking between components. Insets
	 * are set only when some side is positive, and otherwise stay at zero. The weights are ints,
	 * so only whole numbers can be passed.
	 */
	private void gridBagAdd(Container container, Component component,
	    int gridx, int gridy, int gridwidth, int gridheight, int anchor,
	    int inset_top, int inset_left, int inset_bottom, int inset_right,
	    int fill, int weightx, int weighty)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = gridx;
		gbc.gridy = gridy;
		gbc.gridwidth = gridwidth;
		gbc.gridheight = gridheight;
		gbc.anchor = anchor;
		if (inset_top > 0 || inset_left > 0 || inset_bottom > 0 ||
		    inset_right > 0)
			gbc.insets = new Insets(
				inset_top, inset_left, inset_bottom,
				inset_right);
		gbc.fill = fill;
		gbc.weightx = weightx;
		gbc.weighty = weighty;
		container.add(component, gbc);
	}

	/**
	 * The same card serves for errors and for the registration confirmation, and okAction records
	 * what its OK button does next.
	 */
	private void showError(String em, int okAction) {
		this.okAction = okAction;
		errorMessage.set_text(em);
		CardLayout cl = (CardLayout) cardHolder.getLayout();
		cl.show(cardHolder, "errorCard");
	}

	class ActionL implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			CardLayout cl;
			Object c = e.getSource();

			if (c == registerButton) {
				String logicalTokenId, name, username, password;

				// The name is trimmed, so a name of only spaces counts as empty. The password is
				// not trimmed.
				name = nameTF.getText().trim();
				if (validateNeeded) {
					username = unameTF.getText().trim();
					password = passwdTF.getText();

					if (name.length() == 0 ||
					    username.length() == 0 ||
					    password.length() == 0) {
						showError(rb.getString(
							"Errors.FieldsNotFilledOut"),
							FLIP_CARD);
						return;
					}
				} else {
					username = null;
					password = null;

					if (name.length() == 0) {
						showError(rb.getString(
							"Errors.FieldsNotFilledOut"),
							FLIP_CARD);
						return;
					}

				}

				// Short-circuit evaluation keeps the native check from running under -p, where
				// username and password are null.
				if (validateNeeded &&
				    !validateUser(username, password)) {
					showError(rb.getString(
						"Errors.InvalidUsername"),
						FLIP_CARD);
					return;
				}

				logicalTokenId = tokenLabel.getText();
				// On a null result the error card's OK returns to the form, and the connection
				// stays open so the user can retry.
				if (uta.addSimpleUser2(logicalTokenId, SERVER_NAME,
				    SERVER_PORT, name, null) == null) {
					showError(rb.getString(
						"Errors.CouldntRegister"),
						FLIP_CARD);
					return;
				}
				uta.closeConnection();
				showError(rb.getString("GUI.RegConfirmation"),
					EXIT);
				// wait off the event thread, so the confirmation is drawn
				new Thread() {
					public void run() {
						try {
							Thread.sleep(4000);
						} catch (InterruptedException exc) {
						}
						// Ends with status 0 after four seconds. Pressing the confirmation's OK
						// first takes the EXIT path and ends at once with status 1.
						System.exit(0);
					}
				}.start();
			} else if (c == resetButton) {
				nameTF.setText("");
				if (validateNeeded) {
					unameTF.setText("");
					// The password field takes the username field's echo character while it is
					// cleared, then gets '*' back so new input stays masked.
					passwdTF.setEchoChar(unameTF.getEchoChar()); 
					passwdTF.setText("");
					passwdTF.setEchoChar('*');
				}
			} else if (c == okButton) {
				// FLIP_CARD returns to the form with the typed fields unchanged. EXIT closes the
				// connection if one was obtained and ends with status 1.
				if (okAction == FLIP_CARD) {
					cl = (CardLayout)cardHolder.getLayout();
					cl.show(cardHolder, "mainCard");
				} else if (okAction == EXIT) {
					if (uta != null)
						uta.closeConnection();
					System.exit(1);
				}
			} else if (c == exitButton) {
				if (uta != null)
					uta.closeConnection();
				System.exit(0);
			}
		}
	}
}
