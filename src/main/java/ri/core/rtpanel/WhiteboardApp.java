package ri.core.rtpanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import ri.core.container.ByteBuffer;
import ri.core.container.MultiHashMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruHelper;
import ri.core.guru.GuruMgr;
import ri.core.guru.GuruMgrListener;
import ri.core.guru.sm.GuruSystemMessage;
import ri.core.guru.sm.SmContent;
import ri.core.guru.sm.SmReceiver;
import ri.core.panel.AboutBox;
import ri.core.panel.ActionList;
import ri.core.panel.ActionListListener;
import ri.core.panel.Emit;
import ri.core.panel.PComboBox2;
import ri.core.panel.PanelUtil;
import ri.core.panel.SmallButton;
import ri.core.riri.Ripload;
import ri.core.riri.RiriApp;
import ri.core.util.ClipboardUtil;
import ri.core.util.Csv;
import ri.core.util.RiNumC;

import rtalk.sm.SystemMessage;

public class WhiteboardApp extends JFrame implements RiriApp, GuruMgrListener, WbTopPanelInterface {

	private static final String _appVersionNo = "29";

	private static final boolean DELAYED_VISIBILITY = false;

	private JTextField _tfld_SmReceiveChannel = new JTextField(20);
	private String _smReceiveChannel = null;
	private HashMap<String,ActionListener> _smUpdateChannels = null;

	private boolean _isStandalone = true;
	private RtPanel _topPanel = new RtPanel(this);
	private PComboBox2 _cboxConnectTo = new PComboBox2(getClass(), "rtptact", 10, "127.0.0.1:50010,192.168.1.143:50000,192.168.1.144:50000,192.168.1.141:50000,hub.example:50000");
	private JCheckBox _chkSmEchoMode = new JCheckBox("SM Echo mode", false);
	private static Random _random = new Random();

	private JTextField _tfldCmdLineSm = new JTextField(35);

	private JPanel _debugPanel = null;
	private JPanel _savedDebugPanel = null;
	private Component _emitComponent = null;

	private boolean _smEchoMode = false;
	private boolean _showMenuOption_resizableEmitWindow = false;

	private static int _instanceCntr = 0;
	private int _instanceNdx = -1;

	private MultiHashMap<String,SmReceiver> _smReceivers = null;

	private boolean _gotWoken = false;

	class RunFromSwingThread {
		private ActionListener _actionListener;
		private ActionEvent _actionEvent;
		public RunFromSwingThread(ActionListener action, ActionEvent event) {
			_actionListener = action;
			_actionEvent = event;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_actionListener.actionPerformed(_actionEvent);
				}
			});
		}
	}

	@Override
	public void setUpdateChannel(String smChannel, ActionListener actionListener) {
		if (smChannel == null) {
			return;
		}
		if (_smUpdateChannels == null) {
			_smUpdateChannels = new HashMap<String,ActionListener>();
		}
		if (actionListener == null) {
			_smUpdateChannels.remove(smChannel);
		} else {
			_smUpdateChannels.put(smChannel, actionListener);
		}
	}

	public WhiteboardApp(boolean isStandalone, boolean smEchoMode, String configuration) {
		super("Whiteboard App");

		_isStandalone = isStandalone;
		_smEchoMode = smEchoMode;

		_instanceNdx = ++_instanceCntr;

		_smReceiveChannel = new StringBuilder("rtapp").append(new RiNumC()).toString();
		_tfld_SmReceiveChannel.setText(_smReceiveChannel);
		_tfldCmdLineSm.setText("");
		
//		-- GUI creation
		enableEvents(WindowEvent.WINDOW_EVENT_MASK);
		guiInit();

//		-- gui placement
		Toolkit kit = Toolkit.getDefaultToolkit();
		kit.getScreenSize();
		int xloc = _random.nextInt(200) + 20;
		int yloc = _random.nextInt(200) + 20;
		this.setLocation(xloc, yloc);
		this.setSize(300, 200);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				_cboxConnectTo.setText("127.0.0.1:50010");
				doReconnect(true);

				boolean isOk = executeConfigString(configuration);
				if (isOk) {
					removeDebugPanel();
				} else {
					insertDebugPanel();
				}
				setVisible(true);
				Emit.out("Whiteboard[" + _instanceNdx + "]. Version " + _appVersionNo + ", channel " + _smReceiveChannel);
			}
		});
	}

	static ArrayList<WhiteboardApp> _tempList = new ArrayList<WhiteboardApp>();

	public WhiteboardApp(Object parent, String smDstFieldCsv, String[] args, boolean smEchoMode) {
		this(parent == null ? true : false, smDstFieldCsv, args, smEchoMode);
	}

	/*
	 * Possible command line/arguments/invocation:
	 *
	 * <program-name> -sm <to-channel> <sm-output-message-stem> <sm-msgs>* <reply-channel or MYCHANNEL>
	 */
	public WhiteboardApp(boolean isStandalone, String smDstFieldCsv, String[] args, boolean smEchoMode) {
		super("Whiteboard App");

		_isStandalone = isStandalone;
		_smEchoMode = smEchoMode;

		_instanceNdx = ++_instanceCntr;

		_smReceiveChannel = new StringBuilder("rtapp").append(new RiNumC()).toString();
		_tfld_SmReceiveChannel.setText(_smReceiveChannel);
		String cmdLine = DbManager.getAsSpaceDelimitedString(args);
		_tfldCmdLineSm.setText(cmdLine);

//		-- GUI creation
		enableEvents(WindowEvent.WINDOW_EVENT_MASK | WindowEvent.COMPONENT_EVENT_MASK);
		guiInit();

//		-- gui placement
		Toolkit kit = Toolkit.getDefaultToolkit();
		kit.getScreenSize();
		int xloc = _random.nextInt(200) + 20;
		int yloc = _random.nextInt(200) + 20;
		this.setLocation(xloc, yloc);
		this.setSize(300, 200);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				_cboxConnectTo.setText("127.0.0.1:50010");
				doReconnect(true);

				boolean isOk = executeCommandlineArgs(smDstFieldCsv);
				if (isOk) {
					removeDebugPanel();
					setVisible(true);
				} else {
					insertDebugPanel();
				}
				Emit.out("Whiteboard[" + _instanceNdx + "]. Version " + _appVersionNo + ", channel " + _smReceiveChannel);
			}
		});
	}

	private void guiInit() {

		Image image = null;
		try {
			String imageUrl = "CassiniBall.png";
			image = new ImageIcon(getClass().getResource(imageUrl)).getImage();
			this.setIconImage(image);
		} catch (Exception | Error e1) {
		}

		try {
			Class taskbarClass = Class.forName("java.awt.Taskbar");
			Method getTaskbarMethod = taskbarClass.getMethod("getTaskbar");
			Object theMethod = getTaskbarMethod.invoke(taskbarClass);
			Class[] params = new Class[1];
			params[0] = Image.class;
			Method setIconImage = taskbarClass.getMethod("setIconImage", params);
			setIconImage.invoke(theMethod, image);
		} catch (Exception e1) {
			System.out.println(new StringBuilder("Setting up Taskbar didn't work because ").append(e1).toString());
		}

		
		getContentPane().setLayout(new BorderLayout());

		getContentPane().add(_topPanel, BorderLayout.CENTER);

		_emitComponent = Emit.checkoutTextArea(false);
		if (_emitComponent != null) {
			_showMenuOption_resizableEmitWindow = true;
			getContentPane().add(_emitComponent, BorderLayout.SOUTH);
			Emit.setTextAreaRows(5);
			Emit.setBackgroundColor(new Color(255,255,200));
			Emit.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON3) {
						doMouseRightClicked(e);
					}
				}
			});
		}

		addWindowListener(new WindowListener() {
			public void windowOpened(WindowEvent e) {
			_topPanel.windowIsNowVisibile();
			}
	
			public void windowIconified(WindowEvent e) {}
	
			public void windowDeiconified(WindowEvent e) {}
	
			public void windowDeactivated(WindowEvent e) {}
	
			public void windowClosing(WindowEvent e) {}
	
			public void windowClosed(WindowEvent e) {}
	
			public void windowActivated(WindowEvent e) {}
		});
	}

	private String[] _actions = new String[] {
			"Clear",
			"Copy",
			"Paste",
			"Debug Panel",
			"About",
			"",
			"",
			"",
	};
	private void doMouseRightClicked(MouseEvent e) {
		ActionListListener actn = new ActionListListener() {
			public Object[] getActions() {
				_actions[5] = "";
				_actions[6] = _smEchoMode ? "Turn OFF SM echo mode" : "Turn ON SM echo mode";
				_actions[7] = _showMenuOption_resizableEmitWindow ? "Resizable 'Emit' window" : "";
				return _actions;
			}
			public void doAction(int index, MouseEvent e) {
				try {
					switch (index) {
					case 0: Emit.clear(); break;
					case 1: {
						String s = Emit.getTextArea().getSelectedText();
						if (s == null || s.length() == 0) {
							s = (Emit.getTextArea().getText());
						}
						ClipboardUtil.putToClipboard(s);
						} break;
					case 2: {
						String s = ClipboardUtil.getClipboardAsString(null);
						if (s == null) {
							break;
						}
						int pos = Emit.getTextArea().getCaretPosition();
						if (pos > 0) {
							Emit.getTextArea().insert(s, pos);
						} else {
							Emit.getTextArea().append(s);
						}
						} break;
					case 3:
						if (_debugPanel == null) {
							insertDebugPanel();
						} else {
							removeDebugPanel();
						}
						break;
					case 4: doHelpAbout(); break;
					case 6:
						_smEchoMode = !_smEchoMode;
						_chkSmEchoMode.setSelected(_smEchoMode);
						break;
					case 7: doResizeableEmitPanel(); break;
					}
				} catch (Exception ex) {
					System.out.println(new StringBuilder("Issue in WhiteboardApp context menu (action ").append(index).append("): ").append(ex).toString());
					ex.printStackTrace();
				}
			}

		};
		new ActionList(Emit.getTextArea(), e, actn).setVisible(true);

	} // doMouseRightClicked()

	private boolean executeConfigString(String configuration) {
		GuruSystemMessage sm = new GuruSystemMessage(null, null, _smReceiveChannel, null);
		ByteBuffer bb = new ByteBuffer();
		bb.append(sm.getAsRiriBytes());
		bb.append(configuration.getBytes());
		sm = new GuruSystemMessage(bb.toBytes());
		receiveGuruSystemMessage(sm);
		return true;
	}
	private boolean executeCommandlineArgs(String smDstFieldCsv) {
		String[] cmdLineArgs = Csv.toArray(_tfldCmdLineSm.getText(), ' ');
		int argCnt = cmdLineArgs == null ? 0 : cmdLineArgs.length;
		if (argCnt < 3) {
			return false;
		}
		int argNdx = 0;
		String cmd = cmdLineArgs[argNdx++].toLowerCase();
		if (cmd.equals("-sm")) {
			String toChannel = cmdLineArgs[argNdx++];
			SmContent smc = new SmContent(cmdLineArgs[argNdx++], true);
			// All arguments except the last become sub messages
			while (argNdx < argCnt - 1) {
				smc.newMsg();
				String msg = cmdLineArgs[argNdx++];
				smc.addSubMsg(msg, true);
			}
			// The last argument names the receive channel; "MYCHANNEL" keeps the current one.
			// The (possibly updated) receive channel is sent as the final sub message.
			if (argCnt > 0) {
				smc.newMsg();
				String msg = cmdLineArgs[argCnt-1];
				if (msg != null && !msg.equalsIgnoreCase("MYCHANNEL")) {
					_tfld_SmReceiveChannel.setText(msg);
					doUpdateSmReceiveChannel();
				}
				msg = _smReceiveChannel;
				smc.addSubMsg(msg, true);
			}
			try {
				if (smDstFieldCsv == null) {
					smDstFieldCsv = "00000000";
				}
				sendSm(new GuruSystemMessage(smDstFieldCsv, null, toChannel, smc).getAsRiriBytes());
				return true;
			} catch (Exception e) {
				Emit.out("Error sending initial SM: " + e);
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	public void smEchoMode(boolean b) {
		_smEchoMode = b;
	}
	@Override
	public boolean smEchoMode() {
		return _smEchoMode;
	}
	private void doResizeableEmitPanel() {
		if (_emitComponent == null) {
			return;
		}
		_showMenuOption_resizableEmitWindow = false;
		getContentPane().remove(_emitComponent);
		getContentPane().remove(_topPanel);
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, _topPanel, _emitComponent);
		splitPane.setContinuousLayout(true);

		getContentPane().add(splitPane, BorderLayout.CENTER);
		validate();
		splitPane.setDividerLocation(.5);
	}

	// If no debug panel then create (or restore) one and put it at top of main panel
	private void insertDebugPanel() {
		if (_debugPanel != null) {
			return;
		}
		if (_savedDebugPanel != null) {
			_debugPanel = _savedDebugPanel;
			PanelUtil.showComponentsOf(_debugPanel, true);
			getContentPane().add(_debugPanel, BorderLayout.NORTH);
			_debugPanel.invalidate();
			pack();
			return;
		}
		_debugPanel = new JPanel(new BorderLayout());
		_debugPanel.setBorder(new EtchedBorder());
		_chkSmEchoMode.setToolTipText("For Debug: If selected then all sent and received SM messages are echoed to the Emit window.");
		JPanel pnlN1 = new JPanel();
		JPanel pnlN2 = new JPanel();
		JPanel pnlN3 = new JPanel();

		JButton butnUpdateSmChannel = new SmallButton("Update", true);
		pnlN1.add(new JLabel("Monitor SM Channel:"));
		pnlN1.add(_tfld_SmReceiveChannel);
		pnlN1.add(butnUpdateSmChannel);
		pnlN1.add(_chkSmEchoMode);

		JButton butnReconnect = new SmallButton("Connect", true);
		pnlN2.add(new JLabel("Connect to Guru at (ip:port):"));
		pnlN2.add(_cboxConnectTo);
		pnlN2.add(butnReconnect);

		JButton butnIssue = new JButton("Issue");
		JButton butnTranscript = new JButton("Transcript");
		pnlN3.add(new JLabel("Command Line:"));
		pnlN3.add(_tfldCmdLineSm);
		pnlN3.add(butnIssue);
		pnlN3.add(butnTranscript);
		
		_tfld_SmReceiveChannel.setToolTipText("The SM channel monitored by this Rtalk application");
		butnUpdateSmChannel.setToolTipText("Monitor the specified SM channel.");
		_chkSmEchoMode.setToolTipText("Turn on console emit of SM messages");
		_cboxConnectTo.setToolTipText("Guru connection (ip:port). Note: 'port' is optional. Examples: hub.example, 192.168.1.143");
		butnReconnect.setToolTipText("Connects/Reconnects to the specified Guru.");
		_tfldCmdLineSm.setToolTipText("The command line used to execute this application. Usage: -sm <space separated sm message> ");
		butnIssue.setToolTipText("Send out an SM represented by the given command line (at left)");
		butnTranscript.setToolTipText("Prefill the command line with a 'transcript' request");

		_debugPanel.add(pnlN1, BorderLayout.NORTH);
		_debugPanel.add(pnlN2, BorderLayout.CENTER);
		_debugPanel.add(pnlN3, BorderLayout.SOUTH);
		getContentPane().add(_debugPanel, BorderLayout.NORTH);
		_debugPanel.invalidate();
		getContentPane().invalidate();
		pack();
		setVisible(true);

		butnUpdateSmChannel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doUpdateSmReceiveChannel();
			}
		});
		_tfld_SmReceiveChannel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doUpdateSmReceiveChannel();
			}
		});
		_chkSmEchoMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				smEchoMode(_chkSmEchoMode.isSelected());
			}
		});
		butnReconnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doReconnect(true);
			}
		});
		butnIssue.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (executeCommandlineArgs(null)) {
							removeDebugPanel();
						} else {
							insertDebugPanel();
						}
					}					
				});
			}
		});
		butnTranscript.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_tfldCmdLineSm.setText("-sm transcript subscribe view=transcript MYCHANNEL");
			}
		});
	}
	
	private void doUpdateSmReceiveChannel() {
		_smReceiveChannel = _tfld_SmReceiveChannel.getText();
		Emit.out(new StringBuilder("SM Receive channel changed to: '").append(_smReceiveChannel).append("'").toString());
	}

	private void removeDebugPanel() {
		if (_debugPanel == null) {
			return;
		}
		PanelUtil.showComponentsOf(_debugPanel, false);
		getContentPane().remove(_debugPanel);
		_savedDebugPanel = _debugPanel;
		_debugPanel = null;
		getContentPane().invalidate();
		pack();
	}

	private void doReconnect(boolean verbose) {
		String conn = _cboxConnectTo.getText();
		GuruMgr guru = null;
		try {
			guru = GuruAccess.instance(conn);
		} catch (Exception e) {
			String errMsg = new StringBuilder("Whiteboard[").append(_instanceNdx).append("] Connecting to guru (").append(conn).append(") failed because ").append(e).toString();
			// Shown only once the board is on screen, so a start without a Guru is not held up.
			if (verbose && isShowing()) {
				JOptionPane.showMessageDialog(null, errMsg, "Connect Error", JOptionPane.ERROR_MESSAGE);
			}
			Emit.out(errMsg);
		}
		if (guru == null) {
			return;
		}

		guru.addGuruMgrListener(this);
		guru.setSuperUserMode(true);
		RiriApp riApplication = this;
		String buttonText = getTitle();
		guru.registerRiriApp(riApplication, buttonText);
		
		GuruAccess.setInactivityTimeout(guru, 0);
		try {
			guru.enableSM(true);
		} catch (Exception e) {
			String errMsg = new StringBuilder("Whiteboard[").append(_instanceNdx).append("] Enabling of SM failed because ").append(e).toString();
			if (verbose) {
				JOptionPane.showMessageDialog(null, errMsg, "SM Enable Error", JOptionPane.ERROR_MESSAGE);
			}
			Emit.out(new StringBuilder("Whiteboard[").append(_instanceNdx).append("] error enabling SM: ").append(errMsg).toString());
			return;
		}
		if (verbose) {
			Emit.out(new StringBuilder("Whiteboard[").append(_instanceNdx).append("] Connected to guru, SM is enabled (").append(conn).append(")").toString());
		}
	}

	private void doHelpAbout() {
		new AboutBox(
				this,
				new String[] {
					"Whiteboard App[" + _instanceNdx + "] - Self configuring Rtalk application.",
					"Functionality and appearance is based on received Rtalk messages.",
					"Version: " + _appVersionNo,
					"Copyright Sample Vendor (c) " + AboutBox.getYearStringFor(2011),
				},
				null);
	}

	@Override
	public String getSmReceiveChannel() {
		return _smReceiveChannel;
	}
	@Override
	public void ririExitApplication() {
		_gotWoken = true;
		try {
			GuruMgr guruMgr = GuruAccess.instance();
			guruMgr.unregisterRiriApp(this);
		} catch (Exception e) {
		}
	}
	@Override
	public void ririUserChanged(String userId) {
	}
	@Override
	public void ririZorderTop() {
		GuruHelper.doZorderTopFor(this);
	}

	@Override
	public boolean isRtalk() {
		return false;
	}
	@Override
	public boolean sendSm(SystemMessage sm) {
		return false;
	}
	@Override
	public SystemMessage sendSyncSm(SystemMessage sm) {
		return null;
	}
	@Override
	public void addSubscription(String sub) {
	}
	@Override
	public void receiveGuruSystemMessage(GuruSystemMessage sm) {
		if (sm == null) {
			return;
		}
		String channel = sm.getChannelAsString();
		if (channel == null) {
			return;
		}
		if (_smUpdateChannels != null) {
			ActionListener listener = _smUpdateChannels.get(channel);
			if (listener != null) {
				new RunFromSwingThread(listener, new ActionEvent(sm, 0, ""));
			}
		}
		if (channel.equals(_smReceiveChannel)) {
			if (!_gotWoken) {
				_gotWoken = true;
				if (isDisplayable()) {
					validate();
					setVisible(true);
				}
			}
			if (_smEchoMode) {
				doSmEcho(new Ripload(sm.getAsRiriBytes()).toString());
			}
			_topPanel.receiveGuruSystemMessage(sm);
		}
		if (_smReceivers != null) {
			try {
				List<SmReceiver> list = _smReceivers.get(channel);
				if (list != null && list.size() > 0) {
					SmReceiver smr = list.get(0);
					list.remove(0);
					smr.receiveGuruSystemMessage(sm);
				}
			} catch (Exception e) {
				Emit.out(new StringBuilder("Error in receive GuruSystemMessage for registered listers of channel '").append(channel).append("': ").append(e).toString());
				e.printStackTrace();
			}
		}
	}
	/*
	 * The 'smReceiver' will receive 1 SM
	 * It can immediately re-register it's interest in the _same_ channel.
	 */
	public void registerSmReceiver(String smChannel, SmReceiver smReceiver) {
		if (_smReceivers == null) {
			_smReceivers = new MultiHashMap<String,SmReceiver>();
		}
		_smReceivers.put(smChannel, smReceiver);
	}
	
	private void doSmEcho(String smPayload) {
		StringBuilder sb = new StringBuilder(smPayload);
		for (int i=sb.length()-1; i>=0; i--) {
			if (sb.charAt(i) == '\u0000') {
				sb.deleteCharAt(i);
			}
		}
		Emit.out(new StringBuilder("SM IN[").append(_instanceNdx).append("]< ").append(sb.toString()).toString());
	}
	@Override
	public void sendSm(byte[] smBytes) throws GuruException {
		GuruMgr guru = GuruAccess.instance();
		if (guru == null) {
			GuruAccess.localHookup(false);
			guru = GuruAccess.instance();
		}
		if (guru != null) {
			if (_smEchoMode) {
				Emit.out(new StringBuilder("SM OUT[").append(_instanceNdx).append("]> ").append(new String(smBytes)).toString());
			}
			guru.systemMessageBroadcast(smBytes);
		} else {
			if (_smEchoMode) {
				Emit.out(new StringBuilder("Error no Guru. Cannot send SM [").append(new String(smBytes)).append("]").toString());
			}
		}
	}

	@Override
	public void guruMgrClosed(GuruMgr guru) {
		Emit.out("Guru is gone.");
	}
	@Override
	public void guruMgrReconnected(GuruMgr guru) {
		doReconnect(false);
	}


//	Exiting pages
	@Override
	public void doExit(WindowEvent e, boolean promptUser) {

		if (_isStandalone) {
			int result;
			if (promptUser) {
				result = JOptionPane.showConfirmDialog(
						this,
						"Exit main application?",
						"Confirm",
						JOptionPane.YES_NO_OPTION);
			} else {
				result = JOptionPane.YES_OPTION;
			}
			if (result == JOptionPane.YES_OPTION) {
				if (_emitComponent != null) {
					Emit.checkinTextArea(getContentPane());
					_emitComponent = null;
				}
				_topPanel.closeDownAllWidgets();
				_topPanel.smUnsubscribe();
				if (_smReceivers != null) {
					_smReceivers.clear();
				}
				_smReceivers = null;
				if (_smUpdateChannels != null) {
					_smUpdateChannels.clear();
				}
				_smUpdateChannels = null;
				ririExitApplication();
				System.exit(0);
			}
		} else {
			ririExitApplication();
			if (_emitComponent != null) {
				Emit.checkinTextArea(getContentPane());
				_emitComponent = null;
			}
			_topPanel.closeDownAllWidgets();
			_topPanel.smUnsubscribe();
			if (_smReceivers != null) {
				_smReceivers.clear();
			}
			_smReceivers = null;
			if (_smUpdateChannels != null) {
				_smUpdateChannels.clear();
			}
			_smUpdateChannels = null;
			_smReceiveChannel = null;
			setVisible(false);
			if (e != null) {
				super.processWindowEvent(e);
			}
			this.dispose();
		}
	}
	@Override
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			doExit(e, true);
		} else {
			super.processWindowEvent(e);
		}
	}
	
	
	public static void main(String [] args) {         
		new WhiteboardApp(true, null, args, false);
	}


}
