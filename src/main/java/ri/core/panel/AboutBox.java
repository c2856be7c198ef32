package ri.core.panel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Modal "About" dialog: one label per line and an optional icon. Shown by the constructor.
 */
public class AboutBox extends RiMessageDialog
{
	public AboutBox(Frame owner, String[] lines, Icon icon) {
		super(owner, "About", createContent(lines, icon), 0, true);
	}

	/** "2011-2025" style range from firstYear to the current year ("2011" when equal). */
	public static String getYearStringFor(int firstYear) {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		return year > firstYear ? firstYear + "-" + year : String.valueOf(firstYear);
	}

	private static JPanel createContent(String[] lines, Icon icon) {
		Box text = new Box(BoxLayout.Y_AXIS);
		int len = lines == null ? 0 : lines.length;
		for (int i = 0; i < len; i++)
			text.add(new JLabel(lines[i]));

		JPanel panel = new JPanel(new BorderLayout(10, 0));
		panel.setBorder(new EmptyBorder(10, 0, 10, 0));
		if (icon != null)
			panel.add(new JLabel(icon), BorderLayout.WEST);
		panel.add(text, BorderLayout.CENTER);
		return panel;
	}
}
