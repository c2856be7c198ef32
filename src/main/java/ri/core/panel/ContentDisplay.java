/*
 * Shows editable text in a 700×700 scrollable window with File, Edit, Keys and View menus. The
 * constructor stores the manager, installs the key map, builds the widgets and sets any initial
 * text, then places the frame at a cascading offset shared by all instances. The key setters
 * create `_guruKeys` when it is missing, and `fixUpTheKeys` fills in a fixed set of required
 * fields. Menu actions, the button and the window-closing event all route to private helpers, and
 * closing goes through `doClose`.
 */
package ri.core.panel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;

public class ContentDisplay extends JFrame
{


	private JTextArea		_tarea;
	private KeyValMap		_guruKeys;
	private boolean			_lineWrap = false;
	private boolean			_wordWrap = false;
	private boolean			_exitOnClose = false;

	private GuruMgr			_guru = null;

	//********************************
	//* Static Instance Variables   **
	//********************************

	private static int	_offsetX = 0;		// so we don't continually open these at the same location
	/**
	 * Both offsets are static, so every new window starts 50 px right and 25 px down from the
	 * previous one. For example, on a 1280-wide screen `_offsetX` reaches 450, and
	 * 450+700+150=1300 ≥ 1280, so it resets to 0.
	 */
	private static int	_offsetY = 0;


	//*************************************	
	//****  Constructors               ****
	//*************************************

	public ContentDisplay(GuruMgr guru, String title, String initialText, KeyValMap guruKeys)
	{
		super(title);

		_guru =  guru;
		// Enabling window events lets `processWindowEvent` see the closing event without any
		// registered listener.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// A null map here is replaced by a new one holding the required default keys.
		setGuruKeys(guruKeys);
		// Must run before any `_tarea` access, since `guiInit` creates the text area.
		guiInit();

		if (initialText != null)
			_tarea.setText(initialText);

		int		xloc = 150;
		int		yloc = 150;
		int		wd = 700;
		int		ht = 700;
		setSize(wd, ht);

		Dimension scnSz = Toolkit.getDefaultToolkit().getScreenSize();

		setLocation(xloc + _offsetX, yloc + _offsetY);

		validate();

		_offsetX += 50;
		_offsetY += 25;

		if (_offsetX + wd + xloc >= scnSz.width)
			_offsetX = 0;
		if (_offsetY + ht + yloc >= scnSz.height)
			_offsetY = 0;

	}

	public void setText(String s)				{ _tarea.setText(s); }
	public void setCursorPosition(int pos)		{ _tarea.setCaretPosition(pos); }
	public String getText()						{ return _tarea.getText(); }

	//**********************************	
	//******* GUI functions ************
	//**********************************

	private void guiInit()
	{
		getContentPane().setLayout(new BorderLayout());
		_tarea = new JTextArea();
		_tarea.setRows(24);

		JToolBar		toolBar = new JToolBar();
		JMenuBar		menuBar = new JMenuBar();
		JMenu			menuFile = new JMenu("File"); 
		JMenu			menuEdit = new JMenu("Edit");
		JMenu			menuKeys = new JMenu("Keys");
		JMenu			menuView = new JMenu("View");

		JMenuItem		menuFileClose = new JMenuItem("Close");
		JMenuItem		menuEditAddCrs = new JMenuItem("AddCRs");
		JMenuItem		menuKeysEdit = new JMenuItem("Edit");
		JMenuItem		menuViewLineWrap = new JMenuItem("LineWrap");
		JMenuItem		menuViewWordWrap = new JMenuItem("WordWrap");

		menuBar.add(menuFile);
		menuBar.add(menuEdit);
		menuBar.add(menuKeys);
		menuBar.add(menuView);
		menuFile.add(menuFileClose);
		menuEdit.add(menuEditAddCrs);
		menuKeys.add(menuKeysEdit);
		menuView.add(menuViewLineWrap);
		menuView.add(menuViewWordWrap);

		menuFileClose.setToolTipText("Close this window");
		menuEditAddCrs.setToolTipText("Add Carriage Returns to a 'Line Feeds Only' Document");
		menuKeysEdit.setToolTipText("Show/edit the Guru keys (if any)");
		menuViewLineWrap.setToolTipText("Wrap lines to fit visible window");
		menuViewWordWrap.setToolTipText("If wrapping: Wrap at word boundries vs. Line Boundries");

		JPanel			pnlS = new JPanel();
		JButton			butnAddCrs = new JButton("Add CR's");
		pnlS.add(butnAddCrs);

		// Seed the toggle flags from the text area's actual settings, so the first menu click
		// flips the real state.
		_lineWrap = _tarea.getLineWrap();
		_wordWrap = _tarea.getWrapStyleWord();

		setJMenuBar(menuBar);
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(_tarea), BorderLayout.CENTER);
		getContentPane().add(pnlS, BorderLayout.SOUTH);

		//*************************************
		//**  Action Listeners               **
		//*************************************

		butnAddCrs.addActionListener(new ActionListener() 
			{ 
				@Override
				public void actionPerformed(ActionEvent e) { addCRs(); }
			});

			menuFileClose.addActionListener(new ActionListener() 
			{ 
				@Override
				public void actionPerformed(ActionEvent e){ doClose(); }
			});

			menuEditAddCrs.addActionListener(new ActionListener() 
			{ 
				@Override
				public void actionPerformed(ActionEvent e) { addCRs(); }
			});

			menuKeysEdit.addActionListener(new ActionListener() 
			{ 
				@Override
				public void actionPerformed(ActionEvent e) { doKeysEdit(); }
			});

			menuViewLineWrap.addActionListener(new ActionListener() 
			{ 
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					_lineWrap = !_lineWrap;
					_tarea.setLineWrap(_lineWrap);
				}
			});

			menuViewWordWrap.addActionListener(new ActionListener() 
			{ 
				@Override
				public void actionPerformed(ActionEvent e)
				{
					_wordWrap = !_wordWrap;
					_tarea.setWrapStyleWord(_wordWrap);
				}
			});
	}


	//**************************************************************
	//**** Action Functions                                     ****
	//**************************************************************

	private void doClose()
	{
		// `_exitOnClose` decides whether closing ends the whole JVM or only releases this frame.
		if (_exitOnClose)
			System.exit(0);
		else
			dispose();
	}

	public void doKeysEdit()
	{
		// `editKeys` always receives a non-null map.
		if (_guruKeys == null)
			_guruKeys = new KeyValMap();

		KeyValMap kvm = GuruHelper.editKeys(this, _guru, _guruKeys, null, null);

		// Only a non-null result replaces the keys; otherwise the current map stays.
		if (kvm != null) 
			_guruKeys = kvm;
	}


	/**
	 * Unlike `fixUpTheKeys`, this passes the caller's comma-separated key list with `true` as the
	 * final flag.
	 */
	public void setGuruKeys(String csvKeys)
	{
		if (_guruKeys == null)
			_guruKeys = new KeyValMap();

		GuruHelper.ensureHaveAllRequiredFields(_guruKeys, csvKeys, true);
	}

	public void setGuruKeys(String key, String val)
	{
		// A missing map is first created with the required defaults, then the pair is added.
		if (_guruKeys == null)
			fixUpTheKeys();

		_guruKeys.put(key, val);
	}

	public void setGuruKeys(KeyValMap kvm)
	{
		_guruKeys = kvm;

		if (_guruKeys == null)
			fixUpTheKeys();
	}
	
	
	/**
	 * Replaces any existing map with string copies of each entry, keeping null keys and values as
	 * null.
	 */
	public void setGuruKeys(HashMap<?,?> map)
	{
		if (map != null)
		{
			_guruKeys = new KeyValMap();
			for (Iterator<?> iter = map.keySet().iterator(); iter.hasNext(); )
			{
				Object key = iter.next();
				Object val = map.get(key);
				_guruKeys.put((key == null) ? null : key.toString(), (val == null) ? null : val.toString());
			}
			return;
		}
		
		// On a null map, the current keys are kept and only missing required fields are added.
		fixUpTheKeys();		// map was null
	}

	public KeyValMap getGuruKeys(boolean createOnDemand)
	{
		// When `createOnDemand` is false, this may return null.
		if (_guruKeys == null && createOnDemand)
			fixUpTheKeys();

		return _guruKeys;
	}

	private void fixUpTheKeys()
	{
		if (_guruKeys == null)
			_guruKeys = new KeyValMap();

		// A comma-separated list of required keys; two of them carry a value after `=`.
		String reqdKeys = "ri.sys.ObjClass,ri.sys.ObjFormat,ri.sys.OpSys=ALL,ri.sys.Name,ri.sys.Title,ri.sys.Version=0";
	
		GuruHelper.ensureHaveAllRequiredFields(_guruKeys, reqdKeys, false);
	}


	/**
	 * Decodes with the platform default charset; null bytes show as an empty text area.
	 */
	private void displayIt(byte[] ba)
	{
		String s;

		if (ba == null)
			s = "";
		else
			s = new String(ba);

		_tarea.setText(s);
	}


	/**
		Replaces each carriage return in the text with a line feed.
	*/

	public void addCRs()
	{
		// Each `\r` becomes `\n`, so `a\r\nb` turns into `a\n\nb` with a blank line between.
		StringBuilder	sb = new StringBuilder(_tarea.getText());
		int len = sb.length();

		for (int i=0; i<len; i++)		
			if (sb.charAt(i) == '\r')
				sb.setCharAt(i, '\n');

		_tarea.setText(sb.toString());
		// Move the caret to the start, since `setText` leaves it elsewhere.
		setCursorPosition(0);
	}

	

	/**
		Closes this window when a window closing event arrives.
	*/

	@Override
	protected void processWindowEvent(WindowEvent e) 
	{
		// Calling `super` first lets registered window listeners still receive the event before
		// the frame closes.
		super.processWindowEvent(e);

		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			doClose();
	}
}
