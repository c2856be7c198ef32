/*
 * Runs a board of widgets driven by incoming SMs. receiveGuruSystemMessage moves to the event
 * thread and hands each message of the SM to doMessage. doMessage picks the command from the first
 * entry, creates widgets by reflection or looks them up by name, then routes the remaining keys to
 * the panel or to the widget. Name, parent, reply-channel and update-channel maps are kept in step
 * by creates and by closeWidget. Outgoing events look for a reply channel on the widget, then on
 * its ancestor groups, then on the board.
 */
package ri.core.rtpanel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ri.core.container.OrderedMap;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.panel.Emit;
import ri.core.panel.PanelUtil;
import ri.core.util.RiString;

import rtalk.sm.SystemMessage;

/**
 * The whiteboard: builds, updates and closes widgets from the SMs on its channel and sends the
 * users' selections and menu actions back out as SMs.
 *
 * Each message of an SM starts with a command:
 *   create+type=<Label|GroupPane|ListPane|GridPane|GridPrompt|GuruBrowser|PangoEditor|PangoTester|Menu>+name=<n>[+parent=<group>]+k=v…
 *   update+name=<n>+k=v…
 *   close[+name=<n>]              (no name: closes the window)
 *   cmdarg+k=v…                   (values for getCmdArg)
 *   replyto=<ch>, title=<t>, modified=true|false
 * The other k=v of create/update are the widget's own commands. replyto, title and modified may
 * also stand in a create/update message; replyto there names the channel of that widget's events.
 * Events: "select+name=<n>+value=<selection>" and "menu+name=<menu>+value=<item>", with the
 * widget's "acommand" word, when given, in place of select/menu.
 */
public class RtPanel extends JPanel {

	/**
	 * createWidget appends the type word to this prefix, so type=ListPane loads RtWidget_ListPane.
	 */
	private static final String WIDGET_CLASS_PREFIX = "ri.core.rtpanel.RtWidget_";

	private WbTopPanelInterface _top;
	/**
	 * Widgets by name in creation order; creating an existing name first closes the old widget.
	 */
	private LinkedHashMap<String,RtWidget_> _widgets = new LinkedHashMap<String,RtWidget_>();
	/**
	 * Maps a child to the group it was placed in. closeWidget uses it to find children, and
	 * emitEvent uses it to climb to a reply channel.
	 */
	private HashMap<RtWidget_,RtWidget_> _parentOf = new HashMap<RtWidget_,RtWidget_>();
	/**
	 * Maps an SM channel to the widget that registered a listener on it, so closing that widget
	 * can release the channel at the top panel.
	 */
	private HashMap<String,RtWidget_> _updateChannels = new HashMap<String,RtWidget_>();
	private HashMap<RtWidget_,String> _widgetReplyTo = new HashMap<RtWidget_,String>();
	/**
	 * Every replyto channel ever given, for smUnsubscribe; closeWidget and closeDownAllWidgets
	 * leave it as it is.
	 */
	private LinkedHashSet<String> _replyChannels = new LinkedHashSet<String>();
	/**
	 * Board-wide reply channel, set by a replyto outside any create or update.
	 */
	private String _replyTo = null;
	private HashMap<String,String> _cmdArgs = new HashMap<String,String>();
	private boolean _modified = false;
	/**
	 * Numbers the names given to creates that have no name.
	 */
	private int _unnamedCnt = 0;

	public RtPanel(WbTopPanelInterface top) {
		super(new RtPanelLayout());
		_top = top;
	}

	@Override
	public Dimension getPreferredSize() {
		// An empty board still gets room: widgets often arrive after the window is packed.
		Dimension d = super.getPreferredSize();
		// Each side is raised on its own, so a 600x100 layout yields 600x300.
		return new Dimension(Math.max(d.width, 400), Math.max(d.height, 300));
	}

	//--------------------------------------------------------------------------------
	// Incoming SMs
	//--------------------------------------------------------------------------------

	public void receiveGuruSystemMessage(final GuruSystemMessage sm) {
		if (sm == null) {
			return;
		}
		// Swing components are touched only on the event thread; calls from other threads re-post
		// the same SM there and return.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					receiveGuruSystemMessage(sm);
				}
			});
			return;
		}
		SmContent smc = sm.getMessageContent();
		int cnt = smc == null ? 0 : smc.getMsgCnt();
		for (int i = 0; i < cnt; i++) {
			OrderedMap msg = smc.getMsgAsOrderedMap(i, true);
			if (msg.size() > 0) {
				// An error in one message is logged, and the remaining messages of the SM still
				// run.
				try {
					doMessage(msg);
				} catch (Exception e) {
					Emit.out("RtPanel: error in message [" + msg + "]: " + e);
				}
			}
		}
		revalidate();
		repaint();
	}

	private void doMessage(OrderedMap msg) {
		// The command is the first entry's key; an entry without a key (a bare word) gives its
		// value instead.
		String cmd = msg.getKeyAt(0) != null ? msg.getKeyAt(0) : msg.getValueAtAsString(0);
		cmd = cmd == null ? "" : cmd.trim().toLowerCase();
		String name = msg.getValueAsStringIgnoreCase("name");
		RtWidget_ w = null;
		// Entry 0 is the command itself, so key handling starts after it.
		int firstKey = 1;

		if (cmd.equals("create")) {
			String type = msg.getValueAsStringIgnoreCase("type");
			if (name == null || name.length() == 0) {
				// The counter is shared by all types, so after two unnamed creates a Label gets
				// Label_3.
				name = type + "_" + (++_unnamedCnt);
			}
			if (_widgets.containsKey(name)) {
				closeWidget(name);
			}
			w = createWidget(type);
			if (w == null) {
				return;
			}
			w._name = name;
			// The keys of a create apply to the placed widget; its frame ratio places it.
			String ratio = msg.getValueAsStringIgnoreCase("frameratio");
			if (ratio != null) {
				w.doSubMsg("frameratio", ratio);
			}
			_widgets.put(name, w);
			placeWidget(w, msg.getValueAsStringIgnoreCase("parent"));
		} else if (cmd.equals("update")) {
			w = _widgets.get(name);
			if (w == null) {
				Emit.out("RtPanel: update of unknown widget '" + name + "' skipped");
				return;
			}
		} else if (cmd.equals("close")) {
			if (name == null) {
				// A close without a name ends the whole window through the top panel.
				_top.doExit(null, false);
			} else {
				closeWidget(name);
			}
			return;
		} else if (cmd.equals("cmdarg")) {
			// Values are stored under their exact keys, later ones overwrite earlier ones, and
			// entries without a key are ignored.
			for (int j = 1; j < msg.size(); j++) {
				if (msg.getKeyAt(j) != null) {
					_cmdArgs.put(msg.getKeyAt(j), msg.getValueAtAsString(j));
				}
			}
			return;
		} else if (cmd.equals("replyto") || cmd.equals("title") || cmd.equals("modified")) {
			// These commands are panel keys themselves, so the loop starts at entry 0 with no
			// widget and applies them board-wide.
			firstKey = 0;
		} else {
			Emit.out("RtPanel: unknown command '" + cmd + "' skipped");
			return;
		}

		for (int j = firstKey; j < msg.size(); j++) {
			String key = msg.getKeyAt(j);
			String val = msg.getValueAtAsString(j);
			if (key == null) {
				// A bare word is a command without a value.
				key = val;
				val = "";
			}
			if (key == null) {
				continue;
			}
			key = key.trim().toLowerCase();
			if (val == null) {
				val = "";
			}
			// Panel keys are handled first, so replyto, title and modified in a create or update
			// never reach the widget.
			if (doPanelKey(w, key, val)) {
				continue;
			}
			if (w == null) {
				Emit.out("RtPanel: '" + key + "' outside a create/update skipped");
				continue;
			}
			if (key.equals("name") || key.equals("type") || key.equals("parent")) {
				continue;
			}
			try {
				// False means the widget has no such command.
				if (!w.doSubMsg(key, val)) {
					Emit.out("RtPanel: " + w._widgetDescription + " '" + w._name + "' has no command '" + key + "' (skipped)");
				}
			} catch (Exception e) {
				Emit.out("RtPanel: " + w._widgetDescription + " '" + w._name + "' failed on '" + key + "': " + e);
			}
		}
	}

	private boolean doPanelKey(RtWidget_ w, String key, String val) {
		// Inside a create or update, replyto sets that widget's channel; outside, it sets the
		// board-wide one. Each channel is also recorded for smUnsubscribe.
		if (key.equals("replyto")) {
			_replyChannels.add(val);
			if (w == null) {
				_replyTo = val;
			} else {
				_widgetReplyTo.put(w, val);
			}
			return true;
		}
		if (key.equals("title")) {
			PanelUtil.setTitleForEnclosingWindow(this, val);
			return true;
		}
		if (key.equals("modified")) {
			// Any value other than true (case ignored) clears the flag.
			_modified = val.equalsIgnoreCase("true");
			return true;
		}
		return false;
	}

	private RtWidget_ createWidget(String type) {
		try {
			// A null type looks up RtWidget_null, which is reported as an unknown type.
			Class<?> c = Class.forName(WIDGET_CLASS_PREFIX + type);
			if (!RtWidget_.class.isAssignableFrom(c)) {
				throw new ClassNotFoundException(c.getName());
			}
			// The widget class needs a constructor taking an RtPanel; setAccessible lets it be
			// non-public.
			Constructor<?> ctor = c.getDeclaredConstructor(RtPanel.class);
			ctor.setAccessible(true);
			return (RtWidget_) ctor.newInstance(this);
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException e) {
			Emit.out("RtPanel: unknown widget type '" + type + "' skipped");
		} catch (InvocationTargetException e) {
			Emit.out("RtPanel: widget " + type + " could not be created: " + e.getCause());
		} catch (Exception | LinkageError e) {
			Emit.out("RtPanel: widget " + type + " could not be created: " + e);
		}
		return null;
	}

	private void placeWidget(RtWidget_ w, String parentName) {
		// A parent not yet created falls back to the board, so a group must be created before its
		// children.
		if (parentName != null && parentName.length() > 0) {
			RtWidget_ parent = _widgets.get(parentName);
			if (parent != null) {
				_parentOf.put(w, parent);
				parent.addWidgetComponent(w);
				// laid out now, so the create's keys meet a widget of its size
				parent.getGuiComponent().validate();
				return;
			}
			Emit.out("RtPanel: parent '" + parentName + "' of '" + w._name + "' not found; placed on the board");
		}
		if (w instanceof RtWidget_Menu) {
			// A menu belongs to a parent widget; on its own it shows nothing.
			return;
		}
		// The frame ratio is the layout constraint RtPanelLayout places the widget by.
		add(componentOf(w), w.getFrameRatio());
		validate();
	}

	private static JComponent componentOf(RtWidget_ w) {
		// When the widget has a scroll pane, that pane is what sits in the container.
		return w.getScrollPane() != null ? w.getScrollPane() : w.getGuiComponent();
	}

	private void closeWidget(String name) {
		RtWidget_ w = _widgets.remove(name);
		if (w == null) {
			Emit.out("RtPanel: close of unknown widget '" + name + "' skipped");
			return;
		}
		// Children of a group go with it.
		ArrayList<String> children = new ArrayList<String>();
		// Names are collected first because closing a child removes entries from _widgets.
		for (Map.Entry<String,RtWidget_> e : _widgets.entrySet()) {
			if (_parentOf.get(e.getValue()) == w) {
				children.add(e.getKey());
			}
		}
		for (String child : children) {
			closeWidget(child);
		}
		RtWidget_ parent = _parentOf.remove(w);
		// A parent whose menu widget is being closed drops its reference to that widget.
		if (parent != null && parent._menuWidget == w) {
			parent._menuWidget = null;
		}
		_widgetReplyTo.remove(w);
		// Each update channel owned by the widget is released at the top panel; removing through
		// the iterator keeps the loop valid.
		Iterator<Map.Entry<String,RtWidget_>> it = _updateChannels.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,RtWidget_> e = it.next();
			if (e.getValue() == w) {
				_top.setUpdateChannel(e.getKey(), null);
				it.remove();
			}
		}
		// The component is removed from whichever container holds it, group or board.
		JComponent c = w.getGuiComponent() == null ? null : componentOf(w);
		Container holder = c == null ? null : c.getParent();
		if (holder != null) {
			holder.remove(c);
			holder.revalidate();
			holder.repaint();
		}
	}

	/**
	 * Called by widgets; a null listener unregisters the channel both here and at the top panel.
	 */
	void setUpdateChannel(RtWidget_ w, String smChannel, ActionListener l) {
		if (l == null) {
			_updateChannels.remove(smChannel);
		} else {
			_updateChannels.put(smChannel, w);
		}
		_top.setUpdateChannel(smChannel, l);
	}

	public void closeDownAllWidgets() {
		// Releases every update channel, then drops all widgets and components; the reply channels
		// and cmdarg values stay.
		for (String ch : _updateChannels.keySet()) {
			_top.setUpdateChannel(ch, null);
		}
		_updateChannels.clear();
		_widgets.clear();
		_parentOf.clear();
		_widgetReplyTo.clear();
		removeAll();
		revalidate();
		repaint();
	}

	public void windowIsNowVisibile() {
		revalidate();
		repaint();
	}

	//--------------------------------------------------------------------------------
	// Outgoing SMs
	//--------------------------------------------------------------------------------

	public void emitSmForSelectionEvent(RtWidget_ w, Object selection) {
		// _eventWord holds the widget's acommand word; without one the event is select.
		emitEvent(w, w._eventWord == null ? "select" : w._eventWord, w._name, selection, null);
	}

	public void emitSmForMenuAction(RtWidget_ menuWidget, RiString item, Object extra) {
		// A null menu widget still emits, with an empty name and the board-wide reply channel.
		String word = (menuWidget == null || menuWidget._eventWord == null) ? "menu" : menuWidget._eventWord;
		emitEvent(menuWidget, word, menuWidget == null ? null : menuWidget._name, item, extra);
	}

	private void emitEvent(RtWidget_ w, String word, String name, Object value, Object extra) {
		SmContent smc = new SmContent(word, false);
		smc.addSubMsg("name=" + (name == null ? "" : name), false);
		smc.addSubMsg("value=" + valueAsString(value), false);
		if (extra != null) {
			smc.addSubMsg("extra=" + valueAsString(extra), false);
		}
		// The channel comes from the widget, then from the nearest ancestor group that has one,
		// then from the board; with none, the event is logged and dropped.
		String channel = _widgetReplyTo.get(w);
		if (channel == null && w != null) {
			// a widget inside a group answers on the group's channel
			for (RtWidget_ p = _parentOf.get(w); p != null && channel == null; p = _parentOf.get(p)) {
				channel = _widgetReplyTo.get(p);
			}
		}
		if (channel == null) {
			channel = _replyTo;
		}
		if (channel == null) {
			Emit.out("RtPanel: no replyto channel, event not sent:" + smc);
			return;
		}
		sendSmTo(channel, smc);
	}

	/**
	 * RiString values use their own serialized form, and null becomes an empty value.
	 */
	private static String valueAsString(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof RiString) {
			return ((RiString) value).emitSelfAsString();
		}
		return value.toString();
	}

	private void sendSmTo(String channel, SmContent smc) {
		try {
			// The sender is this board's receive channel, so replies come back here; send failures
			// are logged, not thrown.
			_top.sendSm(new GuruSystemMessage("00000000", _top.getSmReceiveChannel(), channel, smc).getAsRiriBytes());
		} catch (Exception e) {
			Emit.out("RtPanel: sending SM to '" + channel + "' failed: " + e);
		}
	}

	/** Tells every replyto channel that this board is gone: "unsubscribe+<my channel>". */
	public void smUnsubscribe() {
		// Each channel gets its own SM, whose only sub-message is this board's receive channel.
		for (String ch : _replyChannels) {
			SmContent smc = new SmContent("unsubscribe", false);
			smc.addSubMsg(_top.getSmReceiveChannel(), false);
			sendSmTo(ch, smc);
		}
	}

	public SystemMessage sendSyncSm(SystemMessage sm) {
		return _top.sendSyncSm(sm);
	}

	//--------------------------------------------------------------------------------
	// State
	//--------------------------------------------------------------------------------

	/**
	 * True vetoes a change of selection: the board holds changes ("modified=true") and the user
	 * chose to keep them.
	 */
	public boolean checkForModifications() {
		// Without modified=true no dialog is shown.
		if (!_modified) {
			return false;
		}
		int answer = JOptionPane.showConfirmDialog(this, "There are unsaved changes. Discard them?", "Modified", JOptionPane.YES_NO_OPTION);
		// Yes discards the changes and allows the change of selection; No or closing the dialog
		// vetoes it.
		if (answer == JOptionPane.YES_OPTION) {
			_modified = false;
			return false;
		}
		return true;
	}

	/** A value given by a "cmdarg" message; null if unset. */
	public String getCmdArg(String name) {
		// Keys are matched exactly as received, with their case kept.
		return _cmdArgs.get(name);
	}
}
