/*
 * Adds one selected item to the list kept by RiListModel so a JComboBox can use it. The selection
 * starts at the first item, is taken by an append when nothing is selected, moves to a neighbour
 * when the selected item is removed, and is dropped by clear.
 */
package ri.core.panel;

import java.util.List;

import javax.swing.MutableComboBoxModel;

import ri.core.container.RiListModel;

/**
 * Combo box model over RiListModel: the list plus a selected item, as DefaultComboBoxModel.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class RiComboBoxModel<E> extends RiListModel<E> implements MutableComboBoxModel
{
	private Object _selectedItem = null;

	public RiComboBoxModel(List<E> items) {
		super(items);
		if (getSize() > 0)
			_selectedItem = getElementAt(0);
	}

	@Override public void setSelectedItem(Object item) {
		if ((_selectedItem == null && item == null) || (_selectedItem != null && _selectedItem.equals(item)))
			return;
		_selectedItem = item;
		// Index -1 for both ends is the Swing signal that the selection, not the contents,
		// changed.
		fireContentsChanged(-1, -1);
	}

	@Override public Object getSelectedItem() {
		return _selectedItem;
	}

	@Override public void addElement(Object item) {
		add((E) item, false);
		int ndx = getSize() - 1;
		fireIntervalAdded(ndx, ndx);
		if (_selectedItem == null && item != null)
			setSelectedItem(item);
	}

	@Override public void insertElementAt(Object item, int index) {
		add(index, (E) item, true);
	}

	@Override public void removeElement(Object item) {
		int index = indexOf(item);
		if (index >= 0)
			removeElementAt(index);
	}

	@Override public void removeElementAt(int index) {
		// Matched by identity; e.g. removing a from [a, b, c] selects b, removing c selects b, and
		// removing a sole item selects null.
		if (getElementAt(index) == _selectedItem)
			setSelectedItem(getSize() == 1 ? null : getElementAt(index == 0 ? 1 : index - 1));
		remove(index, true);
	}

	/** Also drops the selection, which no longer is in the list. */
	@Override public void clear(boolean fireUpdate) {
		super.clear(fireUpdate);
		_selectedItem = null;
	}
}
