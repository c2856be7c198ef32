package ri.core.panel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Right-click action list: one menu item per non-empty label of the listener, shown at the
 * mouse point of the event once setVisible(true) is called.
 */
public class ActionList extends JPopupMenu
{
	public ActionList(Component invoker, final MouseEvent e, final ActionListListener l) {
		Object[] actions = l.getActions();
		int len = actions == null ? 0 : actions.length;
		for (int i = 0; i < len; i++) {
			String label = actions[i] == null ? "" : actions[i].toString();
			if (label.length() == 0)
				continue;
			final int index = i;
			JMenuItem item = new JMenuItem(label);
			item.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent ev) {
					l.doAction(index, e);
				}
			});
			add(item);
		}
		setInvoker(invoker);
		setLocation(e.getXOnScreen(), e.getYOnScreen());
	}
}
