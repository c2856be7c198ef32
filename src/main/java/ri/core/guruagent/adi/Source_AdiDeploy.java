package ri.core.guruagent.adi;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.container.QuickList;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guru.StreamAndByteArray;
import ri.core.guruagent.Destination;
import ri.core.guruagent.GuruAgentFunction;
import ri.core.guruagent.GuruEntry;
import ri.core.guruagent.Source_;
import ri.core.guruagent.gzptodest.GzpExtractor;

/**
 * Keeps each destination Guru in step with a directory tree of .gzp files. Each file pairs with
 * one RiPermissionUser entry of type _ADI_uniqueId. Entries with no matching file are deleted, and
 * files with no matching entry are installed.
 */
public class Source_AdiDeploy extends Source_
{
	//****************************************************************************
	//* Constructors
	//****************************************************************************
	public Source_AdiDeploy(GuruAgentFunction parent, CffReader din) throws IOException
	{ super(parent, din); }
	
	//****************************************************************************
	//* execute():: streams over source files to destinations
	//****************************************************************************
	public void execute()
	{
		//-- first off. does the source location exist?
		File sourceDir = new File(_location);
		// Each check below logs and returns before any destination is contacted, so a bad source
		// location changes nothing on any Guru.
		if( sourceDir.exists() == false )
		{
			log(1, "Error: " + getSourceDescription() + " unable to retrieve source files: source location '" + _location + "' not found.");
			return; //--------------------------------------------------------> Early Exit
		}
		
		//-- is it a real directory?
		if( sourceDir.isDirectory() == false )
		{
			log(1, "Error: " + getSourceDescription() + " requires the source be a file directory. '" + _location + "' is not a directory.");
			return; //--------------------------------------------------------> Early Exit
		}
				
		//-- process the destinations
		int destCnt = getDestinationsCnt();
		// With no destinations there is nothing to compare against, so the run stops here.
		if( destCnt < 1 )
		{
			log(1, "Error: No destination specified for files. Aborted.");
			return; //--------------------------------------------------------> Early Exit
		}
		
		//-- execute the sources to destnations
		for( int i=0; i < destCnt; i++ )
			executeOn(sourceDir, getDestination(i));
	}
	
	//****************************************************************************
	//* executeOn(sourceDir, dest):: synch up the two
	//****************************************************************************
	private void executeOn(File sourceDir, Destination dest)
	{
		//-- connect to the destination Guru and get a file listing
		GuruMgr destGuru = dest.getDestGuru();
		if( destGuru == null )
		{
			log(1, "Error: unable to connect to destination [" + dest + "]. Aborted.");
			return; //--------------------------------------------> Early Exit
		}
		
		//-- do a keyValuesQuery for Guru's complete listing of ids. Get:
		//-- cid, title, FilePath
		Query query = new Query("ri.sys.ObjClass=RiPermissionUser" +
								','			  	+
								"ri.sys.Type=" + _ADI_uniqueId, 0);

		// Title and FilePath form the match key against the disk files. Cid is only needed to
		// delete an entry that no longer has a file.
		List<String> keys = new QuickList("ri.sys.Cid" + ',' +
									  	  "ri.sys.Title"  + ',' +
									  	  "ri.sys.FilePath");
		
		//--------------------------------------------------------------------------
		//-- 1. Generate an itemized list of files on Guru
		//--------------------------------------------------------------------------
		KvqList guruFilesKvq = null;
		
		try
		{
			// Errors other than code 102 abort this destination before anything is deleted. A
			// partial listing would otherwise make existing entries look orphaned.
			guruFilesKvq = destGuru.keyValuesQuery(query, keys);
		}
		catch( GuruException e )
		{
			//-- error code 102 means nothing matched; anything else is a real failure
			if( e.getGuruErrorCode() != GuruException.NO_MATCH )
			{
				log(1, "Error fetching current guru contents for compare with source dir. Aborted");
				return; //--------------------------------------------> Early Exit
			}
		}
		
		// After a code 102 result guruFilesKvq stays null, so gLen is 0, nothing is uninstalled
		// and every disk file is installed.
		int gLen = (guruFilesKvq == null ? 0 : guruFilesKvq.size());
		log(2, "Guru has " + gLen + " matching files for source " + sourceDir.getAbsolutePath() + ", id=" + _ADI_uniqueId);
		
		//-- 2. Generate an itemized list of files in the directory
		File[] diskFiles = getSourceFilesFrom(sourceDir, _sourceFileFilter);
		
		//-- how big is the disk list
		int fLen = (diskFiles == null ? 0 : diskFiles.length);
		log(2, "Directory '" + sourceDir.getAbsolutePath() + "' has " + fLen + " matching files.");

		//--------------------------------------------------------------------------
		//-- Compare the lists
		//--------------------------------------------------------------------------
		
		//-- 1. go through guru's list and find any entries not listed in sourcedir
		String vspecName;
		String vspecCID;
		String path;
		boolean foundIt = false;
		// Uninstalls run before installs for this destination. An entry whose Title or FilePath is
		// null can never match, so it is always deleted.
		for( int i=0; i < gLen; i++ )
		{
			//-- vspec data
			vspecName = guruFilesKvq.getMap(i).getValFor("ri.sys.Title");
			vspecCID  = guruFilesKvq.getMap(i).getValFor("ri.sys.Cid");
			path	  = guruFilesKvq.getMap(i).getValFor("ri.sys.FilePath");
			
			//-- look for it
			foundIt = false;
			for( int j=0; j < fLen && foundIt == false; j++ )
			{
				// Match rule: Title equals the file name without its extension, and FilePath
				// equals the absolute parent directory. For example, /data/a/x.gzp matches Title
				// "x" with FilePath "/data/a".
				if( vspecName != null && path != null && 
					vspecName.equals(getNameOnly(diskFiles[j]))   == true &&
					path.equals(diskFiles[j].getParentFile().getAbsolutePath()) == true )
					foundIt = true;
			}
			
			//-- solve this
			if( foundIt == false )
				uninstallIt(destGuru, vspecCID);
		}
		
		//-- 2. run, don't walk, thru the disk listing
		for( int i=0; i < fLen; i++ )
		{
			//-- vspec data
			vspecName	= getNameOnly(diskFiles[i]);
			// Same key as the first pass, derived from the file, so the two passes agree on what
			// counts as a match.
			path		= diskFiles[i].getParentFile().getAbsolutePath();
			
			//-- look for it
			foundIt = false;
			for( int j=0; j < gLen && foundIt == false; j++ )
			{
				if( vspecName != null && path != null && 
					vspecName.equals(guruFilesKvq.getMap(j).getValFor("ri.sys.Title")) == true &&
					path.equals(guruFilesKvq.getMap(j).getValFor("ri.sys.FilePath"))   == true )
					foundIt = true;
			}
			
			//-- solve this
			if( foundIt == false )
				installIt(vspecName, path, destGuru, diskFiles[i]);
		}
	}
	
	//****************************************************************************
	//* getSourceFilesFrom(dir, filter):: returns array of files from the directory
	//* that match the criterea spec by the file filter
	//****************************************************************************
	private static File[] getSourceFilesFrom(File dir, FileFilter fileFilter)
	{
		//-- get the list of file from here
		ArrayList<File> list = getFiles(dir,fileFilter);
		
		//-- convert to an array for easier processing
		int len = (list == null ? 0 : list.size());
		// Never null; an empty directory gives a zero-length array.
		File[] files = new File[len];
		for( int i=0; i < len; i++ )
			files[i] = list.get(i);
		
		return files;
	}
	
	//****************************************************************************
	//* getFiles():: recursively combs through the directory and its subdirs
	//* adding all files that make the cut
	//****************************************************************************
	private static ArrayList<File> getFiles(File source, FileFilter fileFilter)
	{
		// The filter must accept directories, or listFiles drops them and their contents are never
		// reached. A plain file passed in as source is returned by itself without being filtered.
		ArrayList<File> list = new ArrayList<File>();
		
		//-- nothing here...
		if( source == null )
			return list; //------------------> Early Exit
		
		//-- a directory: collect the files beneath it
		if( source.isDirectory() == true )
		{
			//-- get a list of all the files under this directory and funnel each one
			//-- into the list
			File[] files = source.listFiles(fileFilter);
			// listFiles returns null on an I/O error; that directory is then treated as empty.
			int cnt = ( files == null ? 0 : files.length );

			//-- work 'em
			for( int i=0; i < cnt; i++ )
			{
				File aFile = files[i];
				if( aFile.isDirectory() == true )
				{
					// Depth first. The order follows listFiles, which the platform does not sort.
					ArrayList<File> subList = getFiles(aFile, fileFilter);
					for( int j=0; j < subList.size(); j++ )
						list.add(subList.get(j));
				}
				else
					list.add(aFile);
			}
			
			//-- return this list
			return list; //--------------> Early Exit
		}
		
		//-- this is a single file! Accept it
		list.add(source);
		return list;
	}
	
	//****************************************************************************
	//* uninstallIt(destGuru, vspecCID):: removes the vspec data from the guru
	//* data base
	//****************************************************************************
	private void uninstallIt(GuruMgr destGuru, String vspecCID)
	{
		try
		{ destGuru.objDelete(new Query("ri.sys.Cid" + '=' + vspecCID)); }
		catch( GuruException e )
		{
			// A failed delete is only logged. The remaining entries are still processed, and
			// installs still run.
			log(1, "Error trying to uninstall vspec '" + vspecCID + "' from guru: " + e);
		}
	}
	
	//****************************************************************************
	//* install(vspecName, srcFilePath, destGuru, gzpFile):: 
	//****************************************************************************
	private void installIt(String vspecName, String srcFilePath, GuruMgr destGuru, File gzpFile)
	{
		//-- sanity check
		if( gzpFile == null )
			return;
		
		//-- extract the contents of this file
		GzpExtractor gzpExtractor = null;
		try
		{ gzpExtractor = new GzpExtractor(gzpFile); }
		catch( Exception e )
		{
			// Nothing is installed from a file that cannot be extracted, and no permission entry
			// is created for it. The stack trace goes to the log as one message.
			log(1, getSourceDescription() + " unable to extract contents of '" + gzpFile.getAbsolutePath() + "' because " + e);
			StringWriter swriter = new StringWriter();
			PrintWriter pwriter = new PrintWriter(swriter);
			e.printStackTrace(pwriter);
			pwriter.close();
			log(1, swriter.toString());
			return; //-------------------> Early Exit
		}
		
		//-- we have our file. Now, lets go ahead and install the contents into the Guru data base
	    //-- loop thru the list and install each one
		HashMap<String, GuruEntry> guruEntries = gzpExtractor.getGuruEntries();
		int gLen = (guruEntries == null ? 0 : guruEntries.size());
		log(2, "    Found " + gLen + " guru entries.");
		
		//-- loop
		Iterator<String> iter = guruEntries.keySet().iterator();
		
		//-- assume this will go okay
		boolean allWentWell = true;
		
		//-- loop
		while( iter.hasNext() == true && _parent.keepGoing() == true )
		{
			// Declared outside the try so the catch can name the entry that failed.
			String cid = null;
			try
			{
				//-- grab the next CID value
				cid = iter.next();
				GuruEntry guruEntry = guruEntries.get(cid);
		
				//-- do we have a cid?
				String cidVal = ( guruEntry == null ? null : guruEntry.getCid() );
				if( cidVal == null )
				{
					// An entry without a CID is skipped but does not clear allWentWell.
					log(1, getSourceDescription() + ": No CID found for entry: [" + guruEntry + "] Skipped.");
				}
				else
				{
					//-- got the entry. Stream it over
					if( sendOutTheData(guruEntry) == true )
					{
						tagSourceFilesAsSuccessfullyCopied(guruEntry);
					}
					else
					{
						// One failed send is enough to block the permission entry for the whole
						// file.
						allWentWell = false;
					}
				};
			}
			catch( Exception e )
			{ allWentWell = false; log(1, "Error Retrieving entry [" + cid + "]: " + e); }
		}
		
		//-- ok... 
		if( allWentWell == true && iter.hasNext() == false )
		{
			//-- all that's left to do is create the permission data
			try
			{
				// The permission entry is written only after every entry was sent, and it carries
				// the same title and path the comparison uses.
				GuruFileSignAndSave signer = new GuruFileSignAndSave(destGuru,
																	 _ADI_username,
																	 _ADI_passwd,
																	 _ADI_groupRid,
																	 vspecName,
																	 srcFilePath,
																	 _ADI_uniqueId);
				signer.savePermissionUser();
			}
			catch( GuruException e )
			{ 
				log(1, "Error: Unable to install RiPermissionUser file for user=["  + _ADI_username +
													  "], groupRID=["				+ _ADI_groupRid +
													  "] because: "					+ e);
			}
		}
	}
	
	//****************************************************************************
	//* getSourceStreamData():: not supported by this source; always throws
	//****************************************************************************
	protected StreamAndByteArray getSourceStreamData() throws GuruException
	{
		//-- throw an exception!
		throw new GuruException("performSourceAction(KeyValMap) not a valid call for class " + this.getClass().getName());
	}
	
	//****************************************************************************
	//* getSourceDescription():: returns a short description saying who this is
	//* intended for. Used for error messages ONLY
	//****************************************************************************
	protected String getSourceDescription()
	{ return "ADI Deployment Agent"; }
	
	//****************************************************************************
	//* FileFilter to only take directories and *.gzp files
	//****************************************************************************
	private FileFilter _sourceFileFilter = new FileFilter()
	{
		public boolean accept(File f)
		{
			// Directories must pass so getFiles can descend into them.
			if( f.isDirectory() == true )
				return true; //---------------------> Early Exit

			// Case-insensitive, so "A.GZP" is accepted as well.
			return f.getName().toLowerCase().endsWith(".gzp");
		}
	};
	
	//****************************************************************************
	//* addInNeededKeys(keys):: this source needs no extra keys
	//****************************************************************************
	protected void addInNeededKeys(List<String> keys)
	{ /* nothing to do here! */ }
	
	//****************************************************************************
	//* getNameOnly(file):: returns the file's name, sans extension (if any)
	//****************************************************************************
	private String getNameOnly(File f)
	{
		String nm = f.getName();
		
		// Only the last extension is cut: "a.b.gzp" gives "a.b", a name with no dot is returned
		// whole, and ".gzp" gives "".
		int p = nm.lastIndexOf('.');
		if( p >= 0 )
			return nm.substring(0,p); //-------> early exit
		
		return nm;
	}
	
	//****************************************************************************
	//* Testing
	//****************************************************************************
	public static void main(String[] args)
	{
		//-- make a file filter for all files and dirs
		FileFilter fileFilter = new FileFilter()
		{
			// Accepts every file and directory, so the listing shows everything under the test
			// path.
			public boolean accept(File f)
			{
				if( f.isDirectory() == true )
					return true; //---------------------> Early Exit
	
				return true;
			}
		};
		
		//-- get the test file;
		File[] results = getSourceFilesFrom(new File(args.length > 0 ? args[0] : "\\\\tsclient\\C\\temp\\"), fileFilter);
		// getSourceFilesFrom never returns null, so no check is needed here.
		for( int i=0; i < results.length; i++ )
		{
			File f = results[i];
			System.out.println(i + ">" + (f == null ? "null" : f.getAbsolutePath()));
		}
		System.out.println("Done");
	}
}
