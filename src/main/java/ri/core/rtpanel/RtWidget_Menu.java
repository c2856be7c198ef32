package ri.core.rtpanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ri.core.util.RiString;

/**
 * The right-click menu of its parent widget: "contents=%2001 Open~%1002 Copy" gives the items,
 * each RiString's tag being the menu id. It has no component of its own.
 */
public class RtWidget_Menu extends RtWidget_ {

	private ArrayList<RiString> _items = new ArrayList<RiString>();

	protected RtWidget_Menu(RtPanel rtPanel) {
		super(rtPanel, "Menu");
	}

	public List<RiString> getItems() {
		return _items;
	}

	@Override
	protected boolean parseSubMsg(String cmd, String val) {
		if (cmd.equals("contents")) {
			_items = new ArrayList<RiString>(Arrays.asList(RiString.getAsArray(val, '\u001E', -1)));
			return true;
		}
		return super.parseSubMsg(cmd, val);
	}
}
