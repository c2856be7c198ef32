package ri.core.panel;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.JButton;

/**
 * A button with tight margins; smallFont also makes its font 2 points smaller.
 */
public class SmallButton extends JButton
{
	public SmallButton(String text, boolean smallFont) {
		super(text);
		setMargin(new Insets(1, 4, 1, 4));
		if (smallFont) {
			Font f = getFont();
			if (f != null)
				setFont(f.deriveFont(f.getSize2D() - 2f));
		}
	}
}
