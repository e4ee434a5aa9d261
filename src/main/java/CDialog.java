/*
 * A modal AWT dialog that shows a multi-line message above an OK button and an optional cancel
 * button, and centres itself on its parent each time it is shown or hidden. Callers set the text
 * with set_message_text and call setVisible(true), which blocks while the modal dialog is up. They
 * then read get_answer, which holds OK, CANCEL, or POPPED_DOWN if the dialog closed without a
 * button press.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class CDialog extends Dialog
{
	private Panel panel;
	private Button button[];
	/**
	 * Holds one of the four constants below and is reset to NO_ANSWER_YET on every show.
	 */
	private int answer;
	private CMultiLineLabel cml;
	private Frame parent_component;

	public static final int OK = 1;
	public static final int CANCEL = 0;
	public static final int POPPED_DOWN = -1;
	public static final int NO_ANSWER_YET = -2;

	public CDialog(Frame parent_component, String okName, String cancelName)
	{
		super(parent_component, true);

		GridBagConstraints gbc = new GridBagConstraints();

		this.parent_component = parent_component;
		setLayout(new GridBagLayout());
		setTitle("CDialog");

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(10, 10, 0, 10);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		cml = new CMultiLineLabel("", 1, 3);
		cml.set_line_padding(4);
		add(cml, gbc);

		Panel panel = new Panel(new GridBagLayout());

		button = new Button[2];

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(10, 10, 10, 10);
		gbc.fill = GridBagConstraints.NONE;
		button[0] = new Button(okName);
		panel.add(button[0], gbc);

		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.insets = new Insets(10, 10, 10, 10);
		gbc.fill = GridBagConstraints.NONE;
		button[1] = new Button(cancelName);
		panel.add(button[1], gbc);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		add(panel, gbc);

		pack();

		ActionL al = new ActionL();
		button[0].addActionListener(al);
		button[1].addActionListener(al);
	}

	public void set_title(String title)
	{
		setTitle(title);
	}

	/**
	 * The listener stores OK or CANCEL before hiding, so only a hide with no stored answer becomes
	 * POPPED_DOWN. As an example of the centring, a parent at x 100 with width 800 and a dialog
	 * width of 300 give x = 100 + 400 - 150 = 350. Negative results are clamped to 0.
	 */
	public void setVisible(boolean show)
	{
		if (show)
			answer = NO_ANSWER_YET;
		else if (answer == NO_ANSWER_YET)
			answer = POPPED_DOWN;

		Rectangle r = parent_component.getBounds();
		Dimension d = getSize();

		int x = r.x + r.width / 2 - d.width / 2;
		int y = r.y + r.height / 2 - d.height / 2;
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		setLocation(x, y);

		super.setVisible(show);
	}

	public void set_message_text(String text, boolean doCancelButton)
	{
		button[1].setVisible(doCancelButton);
		cml.set_text(text);
		// Repacks so the dialog resizes to fit the new text and the chosen buttons.
		pack();
	}

	public int get_answer()
	{
		return answer;
	}

	class ActionL implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Object c = e.getSource();

			if (c == button[0]) {
				answer = OK;
			} else if (c == button[1]) {
				answer = CANCEL;
			}
			setVisible(false);
		}

	}
}
