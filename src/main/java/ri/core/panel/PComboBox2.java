package ri.core.panel;

import javax.swing.JComboBox;

/**
 * Editable combo box whose entries persist (see PComboBox2_Model): a value entered or set is
 * moved to the top of the list and stored.
 */
public class PComboBox2 extends JComboBox<String>
{
	@SuppressWarnings("unchecked")
	public PComboBox2(Class<?> clazz, String name, int maxEntries, String csvPresets) {
		super(new PComboBox2_Model(clazz, name, maxEntries, csvPresets));
		setEditable(true);
		// A fresh store has no selection yet: show the first entry (e.g. the first preset).
		if (getSelectedItem() == null && getItemCount() > 0)
			setSelectedIndex(0);
	}

	/** The text in the editor, trimmed. */
	public String getText() {
		Object item = getEditor().getItem();
		return item == null ? "" : item.toString().trim();
	}

	/** Selects s (keeping it in the list); a blank s only clears the editor. */
	public void setText(String s) {
		getEditor().setItem(s);
		if (s != null && s.trim().length() > 0)
			setSelectedItem(s);
	}
}
