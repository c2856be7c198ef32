/*
 * Builds a non-modal dialog of eight check boxes, each bound to one static getter and setter pair
 * of DbTableModel_. Each box starts at the flag's current value and writes its new state back on
 * every click. The boxes are laid out in two titled columns: what to show, and which part it is
 * shown for. The flags are read only when the dialog is built, so the boxes do not follow changes
 * made elsewhere.
 */
package ri.core.rtpanel.datatable;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import ri.core.panel.PanelUtil;

/**
 * Switches the static debug flags of DbTableModel_: what is printed (timings, queries, Rlinda,
 * results) and for which part (XT, XL, Y, row/column counts).
 */
@SuppressWarnings("serial")
public class DatatableDebugModeDialog extends JDialog {

	public DatatableDebugModeDialog(DataTable parent) {
		// The false makes the dialog non-modal, so the DataTable stays usable while the dialog is
		// open.
		super(PanelUtil.getFrameFor(parent), "DataTable Debug Options", false);

		// GridLayout(0, 1) allows any number of rows in a single column.
		JPanel pnlShow = new JPanel(new GridLayout(0, 1));
		pnlShow.setBorder(new TitledBorder("Show"));
		pnlShow.add(checkBox("Timings", DbTableModel_.getShowTimings(), DbTableModel_::setShowTimings));
		pnlShow.add(checkBox("Queries", DbTableModel_.getShowQueries(), DbTableModel_::setShowQueries));
		pnlShow.add(checkBox("Rlinda", DbTableModel_.getShowRlinda(), DbTableModel_::setShowRlinda));
		pnlShow.add(checkBox("Results", DbTableModel_.getShowResults(), DbTableModel_::setShowResults));

		JPanel pnlFor = new JPanel(new GridLayout(0, 1));
		pnlFor.setBorder(new TitledBorder("For"));
		pnlFor.add(checkBox("XT (top headers)", DbTableModel_.getDebugXT(), DbTableModel_::setDebugXT));
		pnlFor.add(checkBox("XL (left labels)", DbTableModel_.getDebugXL(), DbTableModel_::setDebugXL));
		pnlFor.add(checkBox("Y (data)", DbTableModel_.getDebugY(), DbTableModel_::setDebugY));
		pnlFor.add(checkBox("Row/column counts", DbTableModel_.getDebugRC(), DbTableModel_::setDebugRC));

		// One row of two cells puts the Show and For panels side by side.
		JPanel pnlC = new JPanel(new GridLayout(1, 2));
		pnlC.add(pnlShow);
		pnlC.add(pnlFor);

		JButton butnClose = new JButton("Close");
		butnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hiding rather than disposing keeps the dialog and its boxes, so it can be shown
				// again.
				setVisible(false);
			}
		});
		JPanel pnlS = new JPanel();
		pnlS.add(butnClose);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pnlC, BorderLayout.CENTER);
		getContentPane().add(pnlS, BorderLayout.SOUTH);
		// pack() comes first so that centring on the parent uses the dialog's final size.
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Each action event passes the box's new state to the setter, autoboxed to Boolean.
	 */
	private static JCheckBox checkBox(String label, boolean selected, final Consumer<Boolean> setter) {
		final JCheckBox chk = new JCheckBox(label, selected);
		chk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setter.accept(chk.isSelected());
			}
		});
		return chk;
	}
}
