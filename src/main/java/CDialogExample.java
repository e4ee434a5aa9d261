import java.awt.Frame;

/**
 * Example: shows a CDialog with a message and prints the answer.
 * Usage: CDialogExample [message]
 */
public class CDialogExample
{
	public static void main(String[] args)
	{
		Frame f = new Frame("CDialogExample");
		f.setBounds(100, 100, 300, 200);
		CDialog d = new CDialog(f, "OK", "Cancel");
		d.set_title("CDialog example");
		d.set_message_text(args.length > 0 ? args[0] :
		    "Remove your card?\nYour session will be suspended.", true);
		// The dialog is modal, so this blocks until a button hides it, and only then is the answer
		// printed.
		d.setVisible(true);
		System.out.println("answer: " + d.get_answer());
		// The AWT event thread would keep the JVM running, so the example exits explicitly.
		System.exit(0);
	}
}
