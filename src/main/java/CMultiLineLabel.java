/*
 * Shows text as stacked lines split at newlines, sized from the widest line and the line count
 * under the current font, plus margins. set_text re-splits the text, then invalidates,
 * re-validates the parent and repaints so the new size is used. paint and getPreferredSize both
 * use metrics(), so drawing and sizing share one font.
 */
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;

/**
 * A label that shows its text split at '\n' in lines, sized to its text.
 */
public class CMultiLineLabel extends Canvas
{
	private String text;
	private String lines[];
	private int margin_width;
	private int margin_height;
	private int line_padding = 0;

	public CMultiLineLabel(String text, int margin_width, int margin_height)
	{
		this.margin_width = margin_width;
		this.margin_height = margin_height;
		set_text(text);
	}

	public void set_line_padding(int padding)
	{
		line_padding = padding;
		invalidate();
	}

	public void set_text(String text)
	{
		this.text = text;
		// StringTokenizer skips empty tokens, so "a\n\nb" gives two lines, and empty text gives
		// none, leaving just the margins.
		StringTokenizer st = new StringTokenizer(text, "\n");
		lines = new String[st.countTokens()];
		for (int i = 0; i < lines.length; i++)
			lines[i] = st.nextToken();
		invalidate();
		if (getParent() != null)
			getParent().validate();
		repaint();
	}

	private FontMetrics metrics()
	{
		Font f = getFont();
		// getFont returns null until the label or a parent has a font, so sizing falls back to a
		// fixed font.
		if (f == null)
			f = new Font("Dialog", Font.PLAIN, 12);
		return getFontMetrics(f);
	}

	public Dimension getPreferredSize()
	{
		FontMetrics fm = metrics();
		int width = 0;
		for (int i = 0; i < lines.length; i++)
			width = Math.max(width, fm.stringWidth(lines[i]));
		// Padding follows every line including the last: 3 lines of height 15 with padding 2 give
		// 51.
		int height = lines.length * (fm.getHeight() + line_padding);
		return new Dimension(width + 2 * margin_width,
		    height + 2 * margin_height);
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public void paint(Graphics g)
	{
		FontMetrics fm = metrics();
		int y = margin_height + fm.getAscent();
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], margin_width, y);
			y += fm.getHeight() + line_padding;
		}
	}
}
