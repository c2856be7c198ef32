/*
 * Exports the database opened through the inherited open as an STDF4 file. saveTo opens an output
 * stream and hands the connection, stream, logger and settings to RITdbToStdf4Translator. The
 * first constructor supplies an RtalkEmitLogger as the logger, and the second takes the logger
 * from its caller.
 */
package ri.core.rtpanel.datatable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ri.core.stdf.RITdbToStdf4Translator;
import ri.core.util.StringManip;

import rtalk.RtalkEmitLogger;
import rtalk.util.RtalkLoggerInterface;

/**
 * Save to STDF4 format
 */
public class Datasave_Stdf extends Datasave_ {
	private Map<String,String> _settings;
	private RtalkLoggerInterface _logger;

    public Datasave_Stdf(File ritdbFile, Map<String,String> settings) throws ClassNotFoundException, SQLException {
    	super();
    	_settings = null;
    	_logger = new RtalkEmitLogger();
    	open(ritdbFile);
    	
    	// Settings are stored only after open has returned, so a failed open throws before any of
    	// them are kept.
    	_settings = settings;
    }

    public Datasave_Stdf(File ritdbFile, Map<String,String> settings, RtalkLoggerInterface logger) throws ClassNotFoundException, SQLException {
    	super();
    	open(ritdbFile);
    	
    	_settings = settings;
    	_logger = logger;
    }

	/**
	 * 
	 * @param saveFile
	 * @throws SQLException
	 * @throws IOException
	 */
	@Override
	public void saveTo(File saveFile) throws SQLException, IOException {
		System.out.println("Saving STDF4 to " + saveFile.getName());
		
		OutputStream dout = null;
		try {
			// FileOutputStream creates the target file, or truncates an existing one.
			dout = new FileOutputStream(saveFile.getAbsoluteFile());
			// load data and save
			new RITdbToStdf4Translator(_sqlConnection, dout, _logger, _settings);
			
		} finally {
			try {
				// dout is null if the stream could not be opened, and the resulting exception is
				// ignored.
				dout.close();
			} catch (Exception ignore) {};
		}
	}
    
	
	/**main
	 */
	public static void main(String[] args) {
		String filename = args.length > 0 ? args[0] : "td_CUSVG005.sqlite";
		File ritdbFile = new File(filename);
		
		// The output file takes the input name with its extension replaced by .stdf.
		String outFilename = StringManip.stripExtension(filename) + ".stdf";
		File saveFile = new File(outFilename);
		// An empty settings map is passed to the translator.
		Map<String,String> settings = new HashMap<String,String>();
		
		Datasave_Stdf ds = null;
		
		try {
			ds = new Datasave_Stdf(ritdbFile, settings);
		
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
