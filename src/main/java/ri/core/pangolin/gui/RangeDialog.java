/*
 * A modal editor for one state-range changer, held in a RangeListModel that also feeds the value
 * list. setFrom installs the object returned by the changer's getCopy and registers the dialog as
 * its listener. Field edits are pushed into that copy by updateRangeChangerFromGui. Model updates
 * are pulled back into the fields and title by chgrUpdated. A card layout shows either the range
 * fields or a convert button, depending on whether the model holds a range. The caller shows the
 * dialog, then reads isCancelled and getRangeChanger once setVisible(true) returns.
 */
package ri.core.pangolin.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import ri.core.panel.PanelUtil;
import ri.core.pangolin.model.RangeListModel;
import ri.core.pangolin.model.RiChgr;
import ri.core.pangolin.model.RiChgrListener;
import ri.core.pangolin.model.RiChgr_StateRange;
import ri.core.ritdb.OmapRitdbNode;

public class RangeDialog extends JDialog implements RiChgrListener {
	private static final String _baseTitle = "Range";
	
	private Component _owner;
	private JList _jlist;
	private RangeListModel _listModel = new RangeListModel();

	/**
	 * Starts true and is reset to true each time the dialog is shown; only the close button sets
	 * it false, so hiding the dialog any other way counts as a cancel.
	 */
	private boolean _isCancelled = true;
	/**
	 * Cleared by the first setFrom, which packs once so the layout fits the first content it
	 * receives.
	 */
	private boolean _firstTime = true;
	private JButton _butnMakeRange = new JButton("convert to range");
	private JButton _butnRemoveRange = new JButton("remove range");
		
	/**
	 * Switches _pnlSettings between the "range" card with the editable fields and the "non-range"
	 * card with the convert button.
	 */
	private CardLayout _cardLayout = new CardLayout();
	private JPanel _pnlSettings;
		private JPanel _pnlRangeSettings;
		private JPanel _pnlNonRangeSettings;
			
		/**
		 * These initial texts are placeholders; chgrUpdated overwrites all four whenever a changer
		 * is installed or updated.
		 */
		private JTextField _tfldRangeName = new JTextField("", 10);
		private JTextField _tfldRangeStart = new JTextField("0.0", 10);
		private JTextField _tfldRangeStop = new JTextField("0.0", 10);
		private JTextField _tfldRangeCnt = new JTextField("0", 10);
	

	
	
	public RangeDialog(Component owner) {
		// Modal dialog on the frame found for owner, so setVisible(true) blocks the caller until
		// close or cancel hides it.
		super(PanelUtil.getFrameFor(owner), _baseTitle, true);
		_owner = owner;
		_jlist = new JList(_listModel);
		_jlist.setCellRenderer(new RangeListCellRenderer());
		guiInit();
		pack();
		setLocationRelativeTo(owner);
	}
	
	private void guiInit() {
		getContentPane().setLayout(new BorderLayout());
		setTitle(_baseTitle);
		
		_pnlRangeSettings = new JPanel(new BorderLayout());
		Box pnlRSC = new Box(BoxLayout.Y_AXIS);
		JPanel pnl = new JPanel();
		pnl.add(new JLabel("Name"));
		pnl.add(_tfldRangeName);
		pnlRSC.add(pnl);
	  pnl = new JPanel();
		pnl.add(new JLabel("Start"));
		pnl.add(_tfldRangeStart);
		pnlRSC.add(pnl);
	  pnl = new JPanel();
		pnl.add(new JLabel("Stop"));
		pnl.add(_tfldRangeStop);
		pnlRSC.add(pnl);
	  pnl = new JPanel();
		pnl.add(new JLabel("Count"));
		pnl.add(_tfldRangeCnt);
		pnlRSC.add(pnl);
		_pnlRangeSettings.add(pnlRSC, BorderLayout.CENTER);
		_pnlRangeSettings.add(_butnRemoveRange, BorderLayout.SOUTH);
		
		
		_pnlNonRangeSettings = new JPanel(new BorderLayout());
		_pnlNonRangeSettings.add(new JLabel("non-range entry", SwingConstants.CENTER), BorderLayout.CENTER);
		_pnlNonRangeSettings.add(_butnMakeRange, BorderLayout.SOUTH);
		
		_pnlSettings = new JPanel(_cardLayout);
		_pnlSettings.add("range", _pnlRangeSettings);
		_pnlSettings.add("non-range", _pnlNonRangeSettings);
		
		
		JButton butnClose = new JButton("close");
		JButton butnCancel = new JButton("cancel");
		
		JPanel pnlS = new JPanel();
		pnlS.add(butnClose);
		pnlS.add(butnCancel);
		  
		// Picks the card that matches the list model's current content before the panels are added
		// to the content pane.
		updateGuiPanel();

		
		getContentPane().add(_pnlSettings,BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(_jlist),BorderLayout.CENTER);
		getContentPane().add(pnlS, BorderLayout.SOUTH);
		
		
		// Enter and focus loss both write all four fields back at once, so an edit is kept even
		// when the user just tabs or clicks away.
		ActionListener tfldActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateRangeChangerFromGui();
			}		    	
		};
		FocusListener tfldFocusListener = new FocusAdapter () {
			public void focusLost(FocusEvent e) {
				updateRangeChangerFromGui();
			}		    	
		};

		_tfldRangeName.addActionListener(tfldActionListener);
		_tfldRangeStart.addActionListener(tfldActionListener);
		_tfldRangeStop.addActionListener(tfldActionListener);
		_tfldRangeCnt.addActionListener(tfldActionListener);

		_tfldRangeName.addFocusListener(tfldFocusListener);
		_tfldRangeStart.addFocusListener(tfldFocusListener);
		_tfldRangeStop.addFocusListener(tfldFocusListener);
		_tfldRangeCnt.addFocusListener(tfldFocusListener);

		_butnMakeRange.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { convertToRange(); }		    	
		});
		_butnRemoveRange.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { removeRange(); }		    	
		});


		
		butnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { doClose(); }		    	
		});
		butnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { doCancel(); }		    	
		});
	}

	private void doClose() {
		_isCancelled = false;
		RangeDialog.this.setVisible(false);
	}
	
	private void doCancel() {
		_isCancelled = true;
		RangeDialog.this.setVisible(false);
	}
	
	/**
	 * Resetting on show keeps an earlier session's result from carrying over; since the dialog is
	 * modal, isCancelled() read after this call returns reports how the current session ended.
	 */
	public void setVisible(boolean b) {
		if (b) _isCancelled = true; // assume canceled, unless person closes dialog
		super.setVisible(b);
	}
	
	public boolean isCancelled() { 
		return _isCancelled;
	}
	
	/**
	 * Creates a range, built on a new OmapRitdbNode, only when none is held; it goes through
	 * setFrom like any other range, so the dialog edits and listens to a copy.
	 */
	private void convertToRange() {
		if (!_listModel.hasContent()) {
			setFrom(new RiChgr_StateRange(new OmapRitdbNode()));
		}
		updateGuiPanel();
	}
	/**
	 * Clears the held range through setFrom(null), which also blanks the fields and title; both
	 * buttons refresh the card even when nothing changed.
	 */
	private void removeRange() {
		if (_listModel.hasContent()) {
			setFrom(null);
		}
		updateGuiPanel();
	}


	
	public void updateGuiPanel() {
		boolean hasRange = _listModel.hasContent();
		if (hasRange) {
			_cardLayout.show(_pnlSettings,"range");
		} else {
			_cardLayout.show(_pnlSettings,"non-range");			
		}
	}
	
	
	/**
	 * Does nothing while no range is held. After writing the texts it fires an update on the
	 * changer, and setFrom registered this dialog as that changer's listener.
	 */
	private void updateRangeChangerFromGui() {
		RiChgr_StateRange rc = _listModel.getRangeChanger();
		if (rc != null) {
			rc.setTheName(_tfldRangeName.getText());
			rc.rangeStart(_tfldRangeStart.getText());
			rc.rangeStop(_tfldRangeStop.getText());
			rc.rangeCnt(_tfldRangeCnt.getText());
			rc.fireRiChgrUpdated(rc);
		}
	}
	
	/**
	 * The source argument is not used; the fields always mirror the list model's changer. For
	 * example, a changer named "sweep" gives the title "Range - sweep". With no changer the fields
	 * are blanked and the title reverts to "Range".
	 */
	public void chgrUpdated(RiChgr source) {
		RiChgr_StateRange rc = _listModel.getRangeChanger();
		if (rc != null) {
			setTitle(_baseTitle + " - " + rc.getTheName());
			_tfldRangeName.setText(rc.getTheName());
			_tfldRangeStart.setText(rc.rangeStart() + "");
			_tfldRangeStop.setText(rc.rangeStop() + "");
			_tfldRangeCnt.setText(rc.rangeCnt() + "");
		} else {
			setTitle(_baseTitle);
			_tfldRangeName.setText("");
			_tfldRangeStart.setText("");
			_tfldRangeStop.setText("");
			_tfldRangeCnt.setText("");
		}
	}

	public void updateGuiFromChanger() {
	}


	
	
	/**
	 * The dialog keeps and edits the object returned by getCopy, not rc itself, and the caller
	 * reads it back through getRangeChanger. Passing null empties the model.
	 */
	public void setFrom(RiChgr_StateRange rc) {
		RiChgr_StateRange rcCopy = null;
		if (rc != null) {
			// Detaching from rc before copying leaves the dialog registered only on the copy.
			rc.removeRiChgrListener(this);
			rcCopy = (RiChgr_StateRange) rc.getCopy();
			rcCopy.addRiChgrListener(this);			
		} 
		_listModel.setFrom(rcCopy);
		updateGuiPanel();
		// Called directly so the fields and title match the new content at once, without waiting
		// for the changer to fire an update.
		chgrUpdated(rcCopy);
		if (_firstTime) {
			pack();
			_firstTime = false;
		}
	}

	
	public RiChgr_StateRange getRangeChanger() {
		return _listModel.getRangeChanger();
	}
	

	
	
	
}
