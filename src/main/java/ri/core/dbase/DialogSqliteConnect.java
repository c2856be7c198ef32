/*
 * Shows a modal dialog that asks for an SQLite database name and opens a connection to it through
 * DbaseUtil. OK reads the combo box text, connects, and keeps the connection and name in fields;
 * Cancel only sets the cancelled flag. Callers show the dialog, then check isCancelled() and
 * getConnection(), and later call disconnect() or closeAndDelete(). The static instance always
 * refers to the most recently constructed dialog.
 */
package ri.core.dbase;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ri.core.panel.Emit;
import ri.core.panel.PComboBox2;

public class DialogSqliteConnect extends JDialog {

	/**
	 * Assigned as the constructor's last step, so each new dialog replaces the previous one here.
	 */
	private static DialogSqliteConnect _instance;
	private Connection _currentConnection;
	private String     _currentDbName;
	
	private PComboBox2 _tfldDbs;
	private boolean    _cancelled;
	
	/**
	 * 
	 * @param parent
	 */
	public DialogSqliteConnect(Frame parent) {
	   super(parent, "SQLite Connect", true);
	   
	   _currentConnection = null;
	   _currentDbName     = null;
	   
	   _tfldDbs = new PComboBox2(getClass(), "asdcdbs", 10, "trial.sqlite");
	   // Starts true, so closing the dialog without pressing either button reads as cancelled.
	   _cancelled = true;
	   
	   guiInit();
	   pack();
	   if (parent != null)
	      this.setLocationRelativeTo(parent);
	   else
		  this.setLocation(20, 200);
	   
	   _instance = this;
	}
	
	public static DialogSqliteConnect instance() {
		return _instance;
	}
	
	private void guiInit() {
		_tfldDbs.setToolTipText("Name (i.e. filename) of SQLite database");

	    JPanel pnl4 = new JPanel();
        pnl4.add(new JLabel("Database Name:"));
        pnl4.add(_tfldDbs);
      
        Box pnlC = new Box(BoxLayout.Y_AXIS);
        pnlC.add(pnl4);

        JButton butnOk     = new JButton("OK");
        JButton butnCancel = new JButton("Cancel");
        JPanel pnlS  = new JPanel(); pnlS.add(butnOk); pnlS.add(butnCancel);
	  
	    getContentPane().setLayout(new BorderLayout());
	    getContentPane().add(pnlC, BorderLayout.CENTER);
	    getContentPane().add(pnlS, BorderLayout.SOUTH);
	    
	    butnOk.addActionListener(new ActionListener() {
			   public void actionPerformed(ActionEvent e) {
				  doOk();
			   }
	    });
  
	    butnCancel.addActionListener(new ActionListener() {
			   public void actionPerformed(ActionEvent e) {
				  doCancel();
			   }
		});
	}

	private void doOk() {
		// Cleared before connecting, so a failed connection still reports not-cancelled;
		// getConnection() then returns null.
		_cancelled = false;
		String dbName = _tfldDbs.getText();
		try {
			_currentConnection = doConnectTo(dbName, true);
			_currentDbName = dbName;
			Emit.out("Successful Connection to [" + dbName + ']');
		} catch (ClassNotFoundException e) {
			Emit.out("**Error: JDBC driver not found: " + e);
		} catch (SQLException e) {
			Emit.out("Error connecting to database " + dbName + ": " + e);
		}
		// Disposing ends the modal wait of whoever showed the dialog, on success or failure alike.
		dispose();
	}
	
	private void doCancel() {
		_cancelled = true;
		dispose();
	}
	
	public boolean isCancelled() {
		return _cancelled;
	}
	
	public void disconnect() {
		try {
			// With no open connection this call throws; the catch reports it, and both fields are
			// still reset below.
			_currentConnection.close();
			Emit.out("Connection to database " + _currentDbName +
					       " closed.");
		} catch (Exception e) {
			Emit.out("**Error closing connection " + _currentDbName + ": " + e);
		}
		_currentConnection = null;
		_currentDbName = null;
	}
	
	public void closeAndDelete() {
		
		// disconnect() clears the database name, so remember it first
		String dbName = getDbaseName();

		disconnect();

		// A relative name is resolved against the working directory, the same place the SQLite
		// connection string uses for a bare file name.
		File f = new File(dbName);
		if (f.exists() && !f.isDirectory()) {
			if (f.delete())
				Emit.out("Database file " + dbName + " deleted");
			else
				Emit.out("WARNING: Unable to delete Database file " + dbName);
		}
	}
	public Connection getConnection() {
		return _currentConnection;
	}
	
	public String getDbaseName() {
		return _currentDbName;
	}
	
	/**
	 * <p>Connect to sqlite 'dbName'.</p>
	 * 
	 * @param dbName
	 * @return connection to the database
	 */
	public static Connection doConnectTo(String dbName, boolean verbose) throws SQLException, ClassNotFoundException {
		// A null name becomes empty, so the connection string is just "jdbc:sqlite:".
		return DbaseUtil.doConnectToSqlite(dbName, verbose);
    }

}
