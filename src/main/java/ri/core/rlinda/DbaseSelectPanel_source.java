/*
 * A Swing panel for choosing and connecting to a RITdb SQLite database. It shows a prompt label, a
 * combo box of connection names and a button that opens a file chooser. Both the chooser and the
 * combo box pass the chosen path to doConnect, which closes any previous connection, opens the new
 * one only if the file exists, reads the database's main table name and writes the connected path
 * back into the combo box. Callers get the open connection through getSelectedConnection, which
 * connects lazily from the box's text, and the table name through getCurrentTableName.
 */
package ri.core.rlinda;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import ri.core.dbase.DbaseUtil;
import ri.core.panel.Emit;
import ri.core.panel.PComboBox2;
import ri.core.panel.RiMessageDialog;
import ri.core.rtpanel.viewer.AppFromDbase;

public class DbaseSelectPanel_source extends JPanel
{
  private JFrame _parent;
  private String _promptLabel;

  private PComboBox2 _tfldConnection;
  private JFileChooser           _fileChooser = null;
  private Connection _sqlConnection = null;
  /**
   * Keeps the last table name that was read; if the lookup fails on a later connect, the previous
   * value stays.
   */
  private String _currentTableName = "ritdb1";   // default until read from the connected database

  /**
   * Set while this panel changes the combo box text itself, so that the action listener the change
   * triggers does not call doConnect again.
   */
  private boolean _disableConnectAction = false;

  private JPanel _butnsPanel = new JPanel();
  
  public DbaseSelectPanel_source(JFrame parent, String promptLabel, String persistenceLabel)
  {
    super();

    _parent = parent;
    _promptLabel = promptLabel;

    _tfldConnection = new PComboBox2(this.getClass(), "dbaseConnections_" + persistenceLabel, 20, "");

    guiInit();
  }

  private void guiInit()
  {
    
    JButton butnSelect = new JButton("chooser");
    butnSelect.setToolTipText("Select a database (from disk)");
    _butnsPanel.add(butnSelect);

    JPanel pnlE = new JPanel();
    pnlE.add(_butnsPanel);

    setLayout(new BorderLayout());
    add(new JLabel(_promptLabel), BorderLayout.WEST);
    add(_tfldConnection, BorderLayout.CENTER);                   // box with dropdown list of named connections
    add(pnlE, BorderLayout.EAST);


    butnSelect.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        doSelectDbase();
      }
    });

    // Choosing or entering a name in the combo box connects to it, with error dialogs enabled.
    _tfldConnection.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        doConnect(_tfldConnection.getText(), false, true);
      }
    });

  }

  /**
   * Extra controls are placed beside the chooser button; invalidate marks the layout to be
   * recomputed.
   */
  public void addToButnControlsPanel(JComponent co)
  {
    _butnsPanel.add(co);
    invalidate();
  }
  
  public String getCurrentTableName()
  {
    return _currentTableName;
  }

  private void doSelectDbase()
  {
    // The chooser is built once and reused, so it keeps its directory between calls; its filter
    // shows directories for navigation plus files ending in .sqlite or .ritdb, in any letter case.
    if (_fileChooser == null)
    {
      _fileChooser = new JFileChooser();
      _fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      _fileChooser.setMultiSelectionEnabled(false);
      _fileChooser.setFileFilter(new FileFilter()
      {
      @Override
        public String getDescription()
        {
          return "Ritdb database (.sqlite, .ritdb)";
        }

      @Override
        public boolean accept(File f)
        {
          if (f.isDirectory())
            return true;

          String nm = f.getName().toLowerCase();
          if (nm.endsWith(".sqlite"))
            return true;
          if (nm.endsWith(".ritdb"))
            return true;

          return false;
        }
      });
    }

    _fileChooser.rescanCurrentDirectory();
    int result = _fileChooser.showOpenDialog(_parent);
 
    // Only cancel returns early; any other result goes on to the selected file and connects to it
    // if one is set.
    if (result == JFileChooser.CANCEL_OPTION)
      return;

    File file = _fileChooser.getSelectedFile();
    String dbasePath = null;
    if (file != null)
    {
      // selected file should be ritdb file. connect to it now
      doConnect(file.getAbsolutePath(), false, true);      
    }
  }
  
  private void doConnect(String connectionName, boolean createIfNotExist, boolean verbose)
  {
    if (_disableConnectAction) return;
    
    String connectedPathname = null;                   // currently, just the pathname
    // The previous connection is closed first, even if the new one then fails, so the panel holds
    // at most one connection.
    if (_sqlConnection != null)
    {
      try
      {
        _sqlConnection.close();            // disconnect the prior dbase
      }
      catch (Exception e) {}
      Emit.out("Disconnected previous database connection");
      _sqlConnection = null;
    }

    if (connectionName != null)
    connectionName = connectionName.trim();
    // Every call shown passes createIfNotExist as false, so only an existing path is connected;
    // e.g. a typed path that does not exist prints an error, shows a dialog when verbose and
    // clears the box.
    if ((connectionName != null) && (connectionName.length() > 0) && (createIfNotExist || new File(connectionName).exists()))
    {
      try
      {
        _sqlConnection = DbaseUtil.doConnectToSqlite(connectionName, verbose);
        Emit.out("Connected to " + connectionName);
      }
      catch (Exception e)
      {
        if ((connectionName != null) && (connectionName.trim().length() != 0))
        {
          String msg = "Unable to connect to " + connectionName + " because: " + e;
          Emit.out(msg);
          if (verbose) new RiMessageDialog(_parent, "Connection Error", msg, 3, false);
        }
        // Clearing the name on failure makes the combo box show empty text below.
        connectedPathname = null;

        _sqlConnection = null;
        connectionName = null;
      }
    }
    else
    {
      if ((connectionName != null) && (connectionName.trim().length() != 0))
      {
        String msg = "Unable to connect to " + connectionName;
        Emit.out(msg);

        if (verbose) new RiMessageDialog(_parent, "Connection Error", msg, 3, false);
      }
      connectedPathname = null;
    }

    if (_sqlConnection != null)
    {
      connectedPathname = connectionName;
      String _oldTableName = _currentTableName;
      try
      {
        _currentTableName = AppFromDbase.getDefaultTableNameFor(_sqlConnection);
      }
      catch (Exception e)
      {
      }

      Emit.out("main table name = " + _currentTableName);
      _tfldConnection.setToolTipText("Current database. Main table name is '" + _currentTableName + "'");

      _oldTableName.equalsIgnoreCase(_currentTableName);
    }

    _disableConnectAction = true;      // without this, we recurse endlessly
    // The box ends up showing the connected path, or empty text when nothing is connected.
    _tfldConnection.setText((connectedPathname == null ? "" : connectedPathname));
    _disableConnectAction = false;
  }

  private void doDisconnect()
  {
    if (_sqlConnection != null) try
    {
      _sqlConnection.close();
      Emit.out("Datbase disconnected");
    }
    catch (Exception e)
    {
      Emit.out("An error occurred closing database connection: " + e);
    }
    _sqlConnection = null;
    _disableConnectAction = true;
    // Disconnecting sets the text to a single space, behind the same guard against re-entry.
    _tfldConnection.setText(" ");
    _disableConnectAction = false;
  }

  public String getDbasePathname()
  {
    return _tfldConnection.getText();
  }

  public Connection getSelectedConnection()
  {
    // Connects lazily from the box text with dialogs off, so a failed connect returns null with
    // only a printed message.
    if (_sqlConnection == null)
      doConnect(_tfldConnection.getText(), false, false);
    return _sqlConnection;
  }


}
