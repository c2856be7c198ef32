package ri.core.guru;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ri.core.container.KeyValMap;
import ri.core.util.Csv;

/**
 * Guru tasks built on GuruMgr: saving with or without dialogs, key editing, versions, launches and
 * the Guru clock.
 */
public class GuruHelper {
	private static final String CID = "ri.sys.Cid";
	private static final String REQUIRED_TO_SAVE = "ri.sys.ObjClass,ri.sys.ObjFormat";

	/** ri.sys.Version of the newest object matching queryCsv; null on any failure. */
	public static String getVersionFor(GuruMgr g, String queryCsv) {
		try {
			return g.keyValuesQuery(new Query(queryCsv), Arrays.asList("ri.sys.Version")).getMap(0).getValFor("ri.sys.Version");
		}
		catch(Exception e) {
			return null;
		}
	}

	/** Cid of the next due RiAutoStart launch; null when none or on failure. */
	public static String getLaunchCidFor(GuruMgr g, String partNumber, String version) {
		try {
			String cid = g.launch(partNumber, version);
			return cid.length() == 0 ? null : cid;
		}
		catch(Exception e) {
			return null;
		}
	}

	/** All keys of the newest object matching q. */
	public static KeyValMap getKeyValsFor_single(GuruMgr g, Query q) throws GuruException {
		return g.keyValuesQuery(q, g.keysQuery(q)).getMap(0);
	}

	/** The Guru time (seconds) in upper-case base 36; null when g is null or unreachable. */
	public static String getGuruTimeAsString36(GuruMgr g) {
		Long t = getGuruTime(g);
		return t == null ? null : Long.toString(t, 36).toUpperCase();
	}

	private static Long getGuruTime(GuruMgr g) {
		if(g == null) {
			return null;
		}
		try {
			return Long.parseLong(g.attributeQuery("GuruTime").getVal().trim());
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * For each CSV term: "k=v" is put when overwrite or when k is absent or empty; a bare "k" is put
	 * with an empty value when absent.
	 */
	public static void ensureHaveAllRequiredFields(KeyValMap kvm, String csv, boolean overwrite) {
		for(String term : Csv.toArray(csv)) {
			term = term.trim();
			int pos = term.indexOf('=');
			if(pos < 0) {
				if(term.length() > 0 && kvm.getValFor(term) == null) {
					kvm.put(term, "");
				}
				continue;
			}
			String key = term.substring(0, pos);
			String have = kvm.getValFor(key);
			if(overwrite || have == null || have.length() == 0) {
				kvm.put(key, term.substring(pos+1));
			}
		}
	}

	/** "ri.sys.ExpireOn=<Guru time + deltaSecs>", or null when the Guru time cannot be had. */
	public static String getExpireOnKeyValFor(GuruMgr g, int deltaSecs) {
		Long t = getGuruTime(g);
		return t == null ? null : "ri.sys.ExpireOn=" + (t + deltaSecs);
	}

	/** True when every named key is present with a non-empty value. */
	public static boolean hasAllRequiredKeys(KeyValMap kvm, String csvKeyNames) {
		for(String key : Csv.toArray(csvKeyNames)) {
			String v = kvm == null ? null : kvm.getValFor(key.trim());
			if(v == null || v.length() == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Saves without asking. When the keys named in matchOnCsv match a stored object, the save is a
	 * new revision of it. Null on failure.
	 */
	public static KeyValMap save_NoDialogs(GuruMgr g, KeyValMap keys, byte[] content, String matchOnCsv) {
		try {
			String cid = findMatch(g, keys, matchOnCsv);
			if(cid != null) {
				keys.put(CID, cid);
			}
			return g.objSave(keys, content);
		}
		catch(Exception e) {
			System.err.println("Guru save failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * As save_NoDialogs, but asks for missing class/format keys, refusing with a message when they
	 * are still empty, and, on a match, whether to save a new revision or a new object. Null when
	 * cancelled, refused or failed.
	 */
	public static KeyValMap save(GuruMgr g, Frame owner, KeyValMap keys, byte[] content, String matchOnCsv, String dialogTitle) {
		String title = dialogTitle == null ? "Save to Guru" : dialogTitle;
		if(g == null) {
			JOptionPane.showMessageDialog(owner, "No Guru connection.", title, JOptionPane.ERROR_MESSAGE);
			return null;
		}
		if(!hasAllRequiredKeys(keys, REQUIRED_TO_SAVE)) {
			keys = editKeys(owner, g, keys, title, REQUIRED_TO_SAVE);
			if(keys == null) {
				return null;
			}
			if(!hasAllRequiredKeys(keys, REQUIRED_TO_SAVE)) {
				JOptionPane.showMessageDialog(owner, "Cannot Save Guru File with missing Attributes. Only has:\n" + keys.toStringAbbrev(),
						title, JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}
		try {
			String cid = findMatch(g, keys, matchOnCsv);
			if(cid != null) {
				Object[] choices = { "New revision", "New object", "Cancel" };
				int choice = JOptionPane.showOptionDialog(owner, "An object with the same " + matchOnCsv + " exists.",
						title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, choices, choices[0]);
				if(choice == 0) {
					keys.put(CID, cid);
				}
				else if(choice == 1) {
					keys.remove(CID);
					keys.remove("ri.sys.RevisionOf");
				}
				else {
					return null;
				}
			}
			return g.objSave(keys, content);
		}
		catch(GuruException e) {
			JOptionPane.showMessageDialog(owner, "Save failed: " + e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	/** Cid of the newest object whose matchOnCsv keys have the values in keys; null if none or no keys named. */
	private static String findMatch(GuruMgr g, KeyValMap keys, String matchOnCsv) throws GuruException {
		List<String> terms = new ArrayList<String>();
		for(String key : Csv.toArray(matchOnCsv)) {
			String v = keys.getValFor(key.trim());
			if(v == null) {
				return null;
			}
			terms.add(key.trim() + "=" + v);
		}
		if(terms.isEmpty()) {
			return null;
		}
		try {
			List<String> cids = g.keyValuesQuery_1Key(new Query(terms.toArray(new String[terms.size()])), CID);
			return cids.isEmpty() ? null : cids.get(0);
		}
		catch(GuruException e) {
			if(e.getGuruErrorCode() == GuruException.NO_MATCH) {
				return null;
			}
			throw e;
		}
	}

	/** De-iconifies w and brings it to the front. */
	public static void doZorderTopFor(Window w) {
		if(w instanceof Frame) {
			((Frame) w).setExtendedState(((Frame) w).getExtendedState() & ~Frame.ICONIFIED);
		}
		w.setVisible(true);
		w.toFront();
	}

	/**
	 * Modal editor of the keys, one "k=v" per line; the keys named in requiredCsv are added empty
	 * when absent. Returns a new map, or null when cancelled.
	 */
	public static KeyValMap editKeys(Frame owner, GuruMgr g, KeyValMap kvm, String dialogTitle, String requiredCsv) {
		KeyValMap shown = new KeyValMap();
		if(kvm != null) {
			shown.putAll(kvm);
		}
		if(requiredCsv != null) {
			ensureHaveAllRequiredFields(shown, requiredCsv, false);
		}
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<shown.size(); i++) {
			sb.append(shown.getKeyValueAt(i)).append('\n');
		}
		JDialog dlg = new JDialog(owner, dialogTitle == null ? "Guru Keys" : dialogTitle, true);
		JTextArea text = new JTextArea(sb.toString(), 15, 50);
		KeyValMap[] result = { null };
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			result[0] = new KeyValMap(text.getText().split("\r?\n"));
			dlg.dispose();
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dlg.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		dlg.getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
		dlg.pack();
		dlg.setLocationRelativeTo(owner);
		dlg.setVisible(true);
		return result[0];
	}
}
