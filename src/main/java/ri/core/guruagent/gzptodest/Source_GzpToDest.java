/*
 * Walks a local file or directory tree and forwards the Guru entries packed inside matching
 * archive files. execute checks the configured location and starts a recursive walk, using a
 * filter built from the match-on setting. The walk descends through directories, and GzpExtractor
 * opens each plain file. Its Guru entries go to the inherited fetchAndSendTheList, which calls
 * back into performSourceAction to send each entry and tag it as copied; regular entries are only
 * counted and logged. The stream-based path that the base class offers is rejected here.
 */
package ri.core.guruagent.gzptodest;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.guru.GuruException;
import ri.core.guru.StreamAndByteArray;
import ri.core.guruagent.GuruAgentFunction;
import ri.core.guruagent.GuruEntry;
import ri.core.guruagent.Source_;

public class Source_GzpToDest
extends Source_
{
    public Source_GzpToDest( GuruAgentFunction parent, CffReader din )
    throws IOException
    {
        super(parent, din);
    }


    public void execute()
    {
        File file = new File(_location);
        // A missing location is logged and ends the run without throwing.
        if ( !file.exists() )
        {
            log( 1, new StringBuilder()
                        .append("GuruAgent Unable to retrieve source files: source location '")
                        .append(_location).append("' not found.").toString() );
            return;
        }
        FileFilter filter = new GzpToDestFileFilter(_locationMatchOn);
        executeOn( file, filter );
    }
    private void executeOn( File file, FileFilter filter )
    {
        if ( file == null )
        {
            return;
        }
        if ( file.isDirectory() )
        {
            // Only children the filter accepts are visited; listFiles returns null on an I/O
            // error, which is treated as zero files.
            File[] files = file.listFiles(filter);
            int fLen = files == null ? 0 : files.length;
            String msg = new StringBuilder()
                    .append("Directory '").append(file).append("' has ").toString();
            switch ( fLen )
            {
                case 0:
                    msg += "no matching files.";
                    break;
                case 1:
                    msg += "one matching file.";
                    break;
                default:
                    // For example, five files give "Directory '<dir>' has 5 matching files." at
                    // level 2.
                    msg += fLen + " matching files.";
                    break;
            }
            if ( msg != null )
            {
                log(2, msg);
            }
            for ( int i=0; i<fLen; i++ )
            {
                executeOn( files[i], filter );
            }
        }
        else
        {
            GzpExtractor gzpExtractor = null;
            try
            {
            	gzpExtractor = new GzpExtractor( file );
            }
            catch ( Exception e )
            {
                // A file that cannot be extracted is logged with its stack trace and skipped, and
                // the walk goes on with its siblings.
                log(1, new StringBuilder().append("GuruAgent Unable to extract contents of '")
                        .append(file).append("' because ").append(e).toString() );
                StringWriter swriter = new StringWriter();
                PrintWriter pwriter = new PrintWriter( swriter );
                e.printStackTrace( pwriter );
                pwriter.close();
                log(1, swriter.toString() );
            	return;
            }
            
            // Either map may be null, so each size defaults to zero.
            HashMap<String,GuruEntry> guruEntries = gzpExtractor.getGuruEntries();
            int gLen = guruEntries == null ? 0 : guruEntries.size();
            HashMap<String,byte[]> regularEntries = gzpExtractor.getRegularEntries();
            int rLen = regularEntries == null ? 0 : regularEntries.size();
            
            switch ( gLen )
            {
                case 0:
                    log(2, "No guru entries found.");
                    break;
                case 1:
                    log(2, "Found 1 guru entry.");
                    break;
                default:
                    log(2, "Found " + gLen + " guru entries.");
                    break;
            }
            switch ( rLen )
            {
                case 0:
                    break;
                case 1:
                    log(2, "Found 1 regular (non-guru) entry.");
                    break;
                default:
                    log(2, "Found " + rLen + " regular (non-guru) entries.");
                    break;
            }
            
            // We are ignoring regularEntries.
            
            fetchAndSendTheList( guruEntries );
        }
    }
    
    
	protected void startSourceActions()
	{

	}
	
	
	protected void performSourceAction( GuruEntry guruEntry )
	{
		// no special action required - treat as a normal object
		
		String cidVal = guruEntry.getCid();
		// Entries without a CID are logged and skipped, so they are neither sent nor tagged.
		if ( cidVal == null )
		{
			log( 1, new StringBuilder().append(getSourceDescription())
										.append(": No CID found for entry: [")
										.append(guruEntry).append("] Skipped.").toString() );
			return;
		}
		
		boolean ok = sendOutTheData(guruEntry);
		if ( ok )
		{
			// Tagging only after a successful send leaves failed entries untagged.
			tagSourceFilesAsSuccessfullyCopied(guruEntry);
		}
	}
	
	
	protected void finishSourceActions()
	{
		
	}
	
	
	protected StreamAndByteArray getSourceStreamData() throws GuruException
	{
		// This source delivers data as GuruEntry objects, so any call on the stream path fails
		// with a GuruException.
		throw new GuruException(new StringBuilder()
			.append("performSourceAction(KeyValMap) not a valid call for class ")
			.append(getClass().getName()).toString() );
	}
	
	
	protected String getSourceDescription()
	{
		return "GzpToDest";
	}

	
	/**
	 * No extra keys are requested for this source.
	 */
	protected void addInNeededKeys( List<String> keys )
	{
		
	}
}
