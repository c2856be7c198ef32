package ri.core.rtpanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import ri.core.panel.Emit;
import ri.core.riri.RiriSep;
import ri.core.util.RiAttributes;
import ri.core.util.RiString;

/**
 * Base of the whiteboard widgets. RtPanel creates a widget by its type name and hands it every
 * sub-message of its SMs through parseSubMsg. The base handles the keys every widget shares.
 */
public abstract class RtWidget_ {

	protected RtPanel _rtPanel;
	protected String _widgetDescription;
	protected JScrollPane _scrollPane = null;
	protected RtWidget_Menu _menuWidget = null;

	/** Set by RtPanel. */
	String _name = null;
	/** The command word of this widget's event SMs ("acommand"); null = the panel's default. */
	String _eventWord = null;

	private JComponent _guiComponent = null;
	private String _frameRatio = null;

	private HashMap<String,VarColorMap> _varColors = new HashMap<String,VarColorMap>();
	private HashMap<Integer,RiAttributes> _colors = new HashMap<Integer,RiAttributes>();

	// Undo: the content before the last content command and the command that re-applies it.
	private String _content = null;
	private String _undoContent = null;
	private String _contentCmd = null;

	protected RtWidget_(RtPanel rtPanel, String description) {
		_rtPanel = rtPanel;
		_widgetDescription = description;
	}

	//--------------------------------------------------------------------------------
	// Gui
	//--------------------------------------------------------------------------------

	/**
	 * Also installs the right-click menu: the items of the menu widget, each handled by
	 * handleMenuAction(item, tag).
	 */
	protected void setGuiComponent(JComponent c) {
		_guiComponent = c;
		c.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showMenuIfTrigger(e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				showMenuIfTrigger(e);
			}
		});
	}

	private void showMenuIfTrigger(MouseEvent e) {
		if (!e.isPopupTrigger() || _menuWidget == null) {
			return;
		}
		List<RiString> items = _menuWidget.getItems();
		if (items.isEmpty()) {
			return;
		}
		JPopupMenu popup = new JPopupMenu();
		for (final RiString item : items) {
			JMenuItem mi = new JMenuItem(item.getString());
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					handleMenuAction(item, item.getTag());
				}
			});
			popup.add(mi);
		}
		popup.show(e.getComponent(), e.getX(), e.getY());
	}

	public JComponent getGuiComponent() {
		return _guiComponent;
	}

	public JScrollPane getScrollPane() {
		return _scrollPane;
	}

	/** The layout constraint "x~y~w~h" (see RtPanelLayout); null when not given. */
	public String getFrameRatio() {
		return _frameRatio;
	}

	public void setMenuWidget(RtWidget_Menu m) {
		_menuWidget = m;
	}

	public boolean isSingleSelectPane() {
		return false;
	}

	public void addWidgetComponent(RtWidget_ childWidget) {
		if (childWidget instanceof RtWidget_Menu) {
			setMenuWidget((RtWidget_Menu) childWidget);
			return;
		}
		JScrollPane spane = childWidget.getScrollPane();
		getGuiComponent().add((spane == null) ? childWidget.getGuiComponent() : spane, childWidget.getFrameRatio());
	}

	public void resetScrollbars() {
		if (_scrollPane == null) {
			return;
		}
		_scrollPane.getVerticalScrollBar().setValue(0);
		_scrollPane.getHorizontalScrollBar().setValue(0);
	}

	/** Widgets that report selections override this. */
	public Object getSelection() {
		return null;
	}

	/** SMs arriving on the channel reach the listener on the EDT; RtPanel drops it when this widget closes. */
	protected void setUpdateChannel(String smChannel, ActionListener l) {
		_rtPanel.setUpdateChannel(this, smChannel, l);
	}

	//--------------------------------------------------------------------------------
	// Menu and undo
	//--------------------------------------------------------------------------------

	public void handleMenuAction(RiString text, int tag) {
		if (tag == 1000) {
			doWidgetUndo();
		} else if (tag >= 2000) {
			_rtPanel.emitSmForMenuAction(_menuWidget, text, null);
		} else {
			Emit.out("Error: Unrecognized Context Menu action: " + text + " (" + tag + ")");
		}
	}

	/**
	 * Re-applies the content that the last content command (contents, setcontents, append)
	 * replaced; a second undo restores it again.
	 */
	public void doWidgetUndo() {
		if (_contentCmd == null) {
			return;
		}
		String redo = _content;
		parseSubMsg(_contentCmd, _undoContent == null ? "" : _undoContent);
		_content = _undoContent;
		_undoContent = redo;
	}

	/** RtPanel's entry: parseSubMsg, remembering what a content command replaces. */
	boolean doSubMsg(String cmd, String val) {
		String before = _content;
		boolean handled = parseSubMsg(cmd, val);
		if (handled && (cmd.equals("contents") || cmd.equals("setcontents") || cmd.equals("append"))) {
			if (cmd.equals("append")) {
				_content = (before == null || before.length() == 0) ? val : before + '\u001E' + val;
				if (_contentCmd == null) {
					_contentCmd = "contents";
				}
			} else {
				_content = val;
				_contentCmd = cmd;
			}
			_undoContent = before;
		}
		return handled;
	}

	//--------------------------------------------------------------------------------
	// Colours
	//--------------------------------------------------------------------------------

	/** The value → colour number map given by "varcolors" for that column; null if none. */
	public VarColorMap getVarColorsFor(String colName) {
		return _varColors.get(colName);
	}

	/** The colours given by "colors" for that number, else that colour as foreground; null if none. */
	public RiAttributes getRiAttributes(int colorNdx) {
		RiAttributes attr = _colors.get(colorNdx);
		if (attr == null) {
			Color c = RiString.getColor(colorNdx);
			if (c != null) {
				attr = new RiAttributes(c, null, null, null);
			}
		}
		return attr;
	}

	//--------------------------------------------------------------------------------
	// Message handling
	//--------------------------------------------------------------------------------

	protected static int intFor(String s, int onError) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return onError;
		}
	}

	/**
	 * The keys every widget shares. Returns false for a key it does not know.
	 */
	protected boolean parseSubMsg(String cmd, String val) {
		Component comp = getGuiComponent();

		if (cmd.equals("frameratio")) {
			_frameRatio = val;
			// A widget already placed moves at once.
			Component shown = _scrollPane == null ? comp : _scrollPane;
			Container holder = shown == null ? null : shown.getParent();
			if (holder != null && holder.getLayout() instanceof RtPanelLayout) {
				((RtPanelLayout) holder.getLayout()).addLayoutComponent(shown, val);
				holder.revalidate();
				holder.repaint();
			}
			return true;
		}
		if (cmd.equals("acommand")) {
			_eventWord = val.length() == 0 ? null : val;
			return true;
		}
		if (cmd.equals("undo")) {
			doWidgetUndo();
			return true;
		}
		if (cmd.equals("varcolors")) {
			// <column>~<value>~<colour number>~<value>~<colour number>…
			String[] sa = RiriSep.separateAtLevel(3, val);
			if (sa != null && sa.length > 0) {
				VarColorMap map = new VarColorMap();
				for (int i = 1; i + 1 < sa.length; i += 2) {
					map.put(sa[i], intFor(sa[i + 1], 0));
				}
				_varColors.put(sa[0], map);
			}
			return true;
		}
		if (cmd.equals("colors")) {
			// <colour number>~fgnd~bgnd~selected fgnd~selected bgnd (numbers or names, may be empty)
			String[] sa = RiriSep.separateAtLevel(3, val);
			int len = sa == null ? 0 : sa.length;
			if (len > 0) {
				_colors.put(intFor(sa[0], 0), new RiAttributes(
						len > 1 ? RiString.getColor(sa[1]) : null, len > 2 ? RiString.getColor(sa[2]) : null,
						len > 3 ? RiString.getColor(sa[3]) : null, len > 4 ? RiString.getColor(sa[4]) : null));
			}
			return true;
		}
		if (comp == null) {
			return false;
		}
		if (cmd.equals("tooltip")) {
			((JComponent) comp).setToolTipText(val.length() == 0 ? null : val);
			return true;
		}
		if (cmd.equals("enable")) {
			comp.setEnabled(!val.equalsIgnoreCase("false"));
			return true;
		}
		if (cmd.equals("visible")) {
			Component shown = _scrollPane == null ? comp : _scrollPane;
			shown.setVisible(!val.equalsIgnoreCase("false"));
			return true;
		}
		if (cmd.equals("font")) {
			// As Font.decode: "Dialog-BOLD-14"
			comp.setFont(Font.decode(val));
			return true;
		}
		if (cmd.equals("fgcolor")) {
			comp.setForeground(RiString.getColor(val));
			return true;
		}
		if (cmd.equals("bgcolor")) {
			Color c = RiString.getColor(val);
			comp.setBackground(c);
			((JComponent) comp).setOpaque(c != null);
			return true;
		}
		return false;
	}
}
