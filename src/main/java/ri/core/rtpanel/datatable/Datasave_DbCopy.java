/*
 * Copies an open SQLite database to another file while holding the shared database lock, and can
 * then shrink the copy. The constructor opens the source through the inherited open, and saveTo
 * writes the copy with the driver's backup command. When cleanup is requested, doCleanup opens its
 * own connection to the new file, drops every explicitly created index and vacuums it. main runs
 * the whole sequence on a path taken from the command line.
 */
package ri.core.rtpanel.datatable;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ri.core.dbase.CoordinateDbaseUse;
import ri.core.dbase.DialogSqliteConnect;

public class Datasave_DbCopy extends Datasave_ {

	private boolean _cleanupCopy;
	private SimpleDateFormat dateFmt;

    public Datasave_DbCopy(File ritdbFile, boolean cleanupCopy) throws ClassNotFoundException, SQLException {
    	super();
    	dateFmt = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSSS");
    	open(ritdbFile);
    	
    	_cleanupCopy = cleanupCopy;
    }

	/**
	 * 
	 * @param outputFile
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 */
    @Override
	public void saveTo(File outputFile) throws SQLException, ClassNotFoundException {
		// With no open connection or no target file, saveTo returns without writing anything.
		if (_sqlConnection == null) return;
		if (outputFile == null) return;
		
		long t1, t2;
		t1 = System.currentTimeMillis();
		
		Statement statement = null;
		// The lock is taken before the try, so the finally block releases it on every path once
		// lock has returned.
		CoordinateDbaseUse.lock();
		try {
    		System.out.println("### Datasave_DbCopy - CoordinateDbaseUse.lock ### " + dateFmt.format(new Date()));

			// sqlite command to make a copy of a database
			statement = _sqlConnection.createStatement();
			// The copy is written to the absolute path of the target, so the result does not
			// depend on the working directory.
			statement.executeUpdate("backup to \"" + outputFile.getAbsolutePath() + "\"");
			
			// Cleanup runs while the lock is still held, so the copy is finished before other
			// users of the database proceed.
			if (_cleanupCopy) {
				this.doCleanup(outputFile);
			}
			
		} finally {
			try {
				// The statement is null if createStatement threw, and the resulting exception is
				// ignored.
				statement.close();
			} catch (Exception ignore) {};
			CoordinateDbaseUse.unlock();

			t2 = System.currentTimeMillis();
			System.out.println("### Datasave_DbCopy - CoordinateDbaseUse.unlock ### Saving File=" + (t2 - t1) + "ms");
		}
	}
    
    /**
     * doCleanup works on a separate connection to the copy and leaves the source database
     * untouched.
     */
    private void doCleanup(File dbaseFile) throws SQLException, ClassNotFoundException {
    	Connection conn = null;
    	Statement statement = null;
    	ResultSet results = null;

    	conn = DialogSqliteConnect.doConnectTo(dbaseFile.getAbsolutePath(), false);
		statement = conn.createStatement();

		try {
			
			// Index names are collected before any are dropped because running another statement
			// on the same Statement closes its open ResultSet.
			ArrayList<String> indexes = new ArrayList<String>();
			
			// find all explicitly created indexes (automatic constraint indexes have no sql and cannot be dropped)
			results = statement.executeQuery("SELECT name FROM sqlite_master WHERE type == 'index' AND sql IS NOT NULL");
			
			// save them
			while (results.next()) {
				indexes.add(results.getString(1));
			}
			
			// drop all of them
			for (String nm : indexes) {
				// drop the index
				statement.executeUpdate("drop index \"" + nm.replace("\"", "\"\"") + "\"");
			}
			
			// vacuum the database
			statement.execute("vacuum");
			
		} finally {
			try {
				results.close();
			} catch (Exception ignore) {};
			try {
				statement.close();
			} catch (Exception ignore) {};
			try {
				conn.close();
			} catch (Exception ignore) {};
		}
    }
    
    
    
    
	
	/**main
	 */
	public static void main(String[] args) {
	    // For example, the argument "data/run1" reads data/run1.sqlite and writes
	    // data/run1.sqlite2.
	    String pathname = args.length > 0 ? args[0] : "/Users/someuser/Downloads/sqlite databases/td_EOSMCG00";
		File ritdbFile = new File(pathname + ".sqlite");
		File saveFile = new File(pathname + ".sqlite2");
		
		Datasave_DbCopy ds = null;
		
		try {
			ds = new Datasave_DbCopy(ritdbFile, true);
		
			ds.saveTo(saveFile);
		
		} catch(Exception e) {
			e.printStackTrace();
			
		} finally {
			if (ds != null)
				ds.close();
		}
		
		System.out.println("\nAll Done");
	}
}
