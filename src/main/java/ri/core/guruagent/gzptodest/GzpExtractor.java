/*
 * Reads a whole .gzp (ZIP) archive into memory in the constructor and sorts its entries into Guru
 * objects and regular entries, which the two getters expose. An entry "X.keys" with a matching
 * "X.data" becomes one GuruEntry keyed by its CID. A .keys or .data file without its partner, and
 * any other name, goes to the regular entries.
 */
package ri.core.guruagent.gzptodest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ri.core.guruagent.GuruEntry;

/**
 * Reads a .gzp archive (the ZIP that ri.core.guru.GzpMaker writes): each pair of entries
 * "&lt;cid&gt;.keys" + "&lt;cid&gt;.data" is one Guru object; any other entry is a regular entry.
 */
public class GzpExtractor
{
    private HashMap<String,GuruEntry> _guruEntries = new HashMap<String,GuruEntry>();
    private HashMap<String,byte[]> _regularEntries = new HashMap<String,byte[]>();

    public GzpExtractor( File gzp ) throws IOException
    {
        LinkedHashMap<String,byte[]> all = new LinkedHashMap<String,byte[]>();
        try ( ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(gzp))) )
        {
            ZipEntry ze;
            while ( (ze = zin.getNextEntry()) != null )
            {
                if ( !ze.isDirectory() )
                {
                    // Directory entries are skipped and each file entry is read fully into memory.
                    // The LinkedHashMap keeps archive order, and a repeated name keeps its last
                    // content.
                    all.put( ze.getName(), zin.readAllBytes() );
                }
            }
        }
        if ( all.isEmpty() )
        {
            // An archive with no file entries is rejected here, so callers never get two empty
            // maps.
            throw new IOException("not a gzp archive (no entries): " + gzp);
        }

        for ( Map.Entry<String,byte[]> me : all.entrySet() )
        {
            String name = me.getKey();
            // Example: with "A1.keys" and "A1.data" both present, the stem is "A1", the .keys pass
            // creates the entry and the .data pass adds nothing. "notes.txt" keeps its name as the
            // stem and so becomes a regular entry.
            String stem = name.replaceFirst("\\.(keys|data)$", "");
            byte[] keys = all.get(stem + ".keys");
            byte[] data = all.get(stem + ".data");
            if ( name.equals(stem) || keys == null || data == null )
            {
                _regularEntries.put( name, me.getValue() );
            }
            else if ( name.endsWith(".keys") )
            {
                GuruEntry entry = new GuruEntry( stem, keys, data );
                // The map key is getCid(), the ri.sys.Cid inside the keys when set. Two pairs
                // carrying the same CID therefore leave only the one met later.
                _guruEntries.put( entry.getCid(), entry );
            }
        }
    }

    /** Guru objects keyed by CID; never null. */
    public HashMap<String,GuruEntry> getGuruEntries()
    {
        return _guruEntries;
    }

    /** Other archive entries keyed by name; never null. */
    public HashMap<String,byte[]> getRegularEntries()
    {
        return _regularEntries;
    }
}
