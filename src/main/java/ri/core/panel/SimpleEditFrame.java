package ri.core.panel;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruHelper;

/**
 * A text window for saving a text (e.g. a test plan) to the Guru under the given keys. On a
 * successful save the stored keys are copied into the keys map passed in.
 */
public class SimpleEditFrame extends JFrame
{
	private static final String MATCH_ON = "ri.sys.ObjClass,ri.sys.ObjFormat,ri.sys.Title";

	private JTextArea	_tarea = new JTextArea(30, 80);
	private KeyValMap	_guruKeys;

	/**
	 * @param editable		the text can be edited
	 * @param exitOnClose	closing the window ends the program
	 * @param guruSave		shows the "Save to Guru" button
	 */
	public SimpleEditFrame(String title, String text, KeyValMap guruKeys, boolean editable, boolean exitOnClose, boolean guruSave)
	{
		super(title);
		_guruKeys = guruKeys == null ? new KeyValMap() : guruKeys;
		_tarea.setText(text);
		_tarea.setEditable(editable);
		JToolBar toolBar = new JToolBar();
		if (guruSave)
		{
			JButton butnSave = new JButton("Save to Guru");
			butnSave.addActionListener(e -> doGuruSave());
			toolBar.add(butnSave);
		}
		JButton butnClose = new JButton("Close");
		butnClose.addActionListener(e -> doClose(exitOnClose));
		toolBar.add(butnClose);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e) { doClose(exitOnClose); }
		});
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(_tarea), BorderLayout.CENTER);
		pack();
	}

	private void doGuruSave()
	{
		KeyValMap stored = GuruHelper.save(GuruAccess.instance(), this, _guruKeys, _tarea.getText().getBytes(), MATCH_ON, null);
		if (stored != null)
		{
			_guruKeys.clear();
			_guruKeys.putAll(stored);
			Emit.out("Saved to Guru: " + stored.toStringAbbrev(false));
		}
	}

	private void doClose(boolean exitOnClose)
	{
		if (exitOnClose)
			System.exit(0);
		else
			dispose();
	}
}
