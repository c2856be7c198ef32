package ri.core.pangolin.model;

import java.util.ArrayList;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * This class provides a one-way interface for displaying the ordinal
 * rendition of a range changer, generally for providing a visual
 * representation of the numerical results of producing by that range
 * changer.
 * <p>If an altering of the listed range values back is needed (that
 * is, being receptive to, say, mouse editing of any or all of the
 * values), modification of this model (or the related renderer) will
 * be required for such a function to work.
 */
public class RangeListModel
implements ListModel, RiChgrListener {
	private RiChgr_StateRange		_rangeChgr         = null;
	private ArrayList<Double>		_entries           = new ArrayList<Double>();

	private ArrayList<ListDataListener> _listDataListeners = new ArrayList<ListDataListener>();
	
	
public RangeListModel() {}



/**
 * Detaches from the old changer first so its updates stop refreshing this list; null empties the
 * list and attaches nothing.
 */
public void setFrom(RiChgr_StateRange chgr) {
	if (_rangeChgr != null)
		_rangeChgr.removeRiChgrListener(this);
	_rangeChgr = chgr;
	updateFromChgr();
	// Registered only after the initial fill, so that fill runs once and does not also arrive as a
	// listener callback.
	if (_rangeChgr != null)
		_rangeChgr.addRiChgrListener(this);
}


/**
 * The old entries are dropped and reported before the new values are added; a null value array
 * leaves the list empty.
 */
private void updateFromChgr() {
	int oldLen = _entries.size();
	_entries.clear();
	if (oldLen > 0)
		fireEventIntervalRemoved(0, oldLen-1);
	if (_rangeChgr != null) {
		double[] vals = _rangeChgr.rangeVals();
		int len = (vals==null) ? 0 : vals.length;
		for (int i=0; i<len; i++) 
			_entries.add(vals[i]);
		if (len > 0)
			fireEventIntervalAdded(0, len-1);
	}
}



@Override
public void chgrUpdated(RiChgr source) {
	updateFromChgr();
}


/**
 * True whenever a changer is attached, even if it produces no values.
 */
public boolean hasContent() {
	if(_rangeChgr != null) return true;
	return false;
}


public RiChgr_StateRange getRangeChanger() { return _rangeChgr; }



@Override
public Object getElementAt(int which) {
	return _entries.get(which);
}

@Override
public int getSize() {
	return _entries.size();
}



@Override
public void addListDataListener(ListDataListener l) {
	_listDataListeners.add(l);
}

@Override
public void removeListDataListener(ListDataListener l) {
	_listDataListeners.remove(l);
}


private void fireEventContentsChanged(int ndx0, int ndx1) {
	ListDataEvent lde = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, ndx0, ndx1);
	for (ListDataListener listener : _listDataListeners) {
		listener.contentsChanged(lde);
	}
}

private void fireEventIntervalRemoved(int ndx0, int ndx1) {
	ListDataEvent lde = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, ndx0, ndx1);
	for (ListDataListener listener : _listDataListeners) {
		listener.intervalRemoved(lde);
	}
}

private void fireEventIntervalAdded(int ndx0, int ndx1) {
	ListDataEvent lde = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, ndx0, ndx1);
	for (ListDataListener listener : _listDataListeners) {
		listener.intervalAdded(lde);
	}
}


@Override
public String toString() {
	StringBuilder sb = new StringBuilder();
	if (_rangeChgr != null) {
		sb.append("start=").append(_rangeChgr.rangeStart());
		sb.append(" stop=").append(_rangeChgr.rangeStop());
		sb.append(" count=").append(_rangeChgr.rangeCnt());
	}
	return sb.toString();
}

}
