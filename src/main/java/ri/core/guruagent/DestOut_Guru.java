/*
 * Writes objects into a destination Guru through one lazily opened GuruMgr cached in _guru.
 * getDestGuru connects on first use, and both save and hasCid go through it. close and
 * locationChanged drop the cache, so the next call connects again, for example to a new LOCATION.
 * Each writeOut variant builds a key map and data bytes, then ends in save.
 */
package ri.core.guruagent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import ri.core.container.KeyValMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.QuerySingle;
import ri.core.guru.StreamAndByteArray;

/**
 * Destination of TYPE=guru: saves each object into the Guru named by LOCATION (empty: the local
 * Guru). An object whose ri.sys.Cid the Guru already holds counts as already there.
 */
public class DestOut_Guru extends DestOut_
{
    private GuruMgr _guru = null;

    public DestOut_Guru(Destination parent)
    {
        super(parent);
    }

    @Override
    public GuruMgr getDestGuru()
    {
        // A failed connection leaves _guru null, so every later call tries again and save then
        // throws IOException.
        if (_guru == null)
        {
            // Proxy settings are copied before connecting so the connection can use them.
            if (_parent.getProxyInfo() != null) setProxyInfoFrom(_parent.getProxyInfo());
            String location = _parent.getLocation();
            try
            {
                if (location == null || location.trim().length() == 0) _guru = GuruAccess.localHookup(false);
                else _guru = GuruAccess.instance(location.trim());
            }
            catch (IOException e)
            {
                log(1, "Unable to connect to destination Guru [" + location + "] because " + e);
            }
            // Super-user mode is set once, right after a successful connection.
            if (_guru != null) _guru.setSuperUserMode(true);
        }
        return _guru;
    }

    @Override
    public boolean isAlreadyExisting(KeyValMap kvm)
    {
        return hasCid((kvm == null) ? null : kvm.getValFor("ri.sys.Cid"));
    }

    @Override
    public boolean isAlreadyExisting(GuruEntry entry)
    {
        return hasCid((entry == null) ? null : entry.getCid());
    }

    private boolean hasCid(String cid)
    {
        // A null Cid returns false without opening a connection.
        GuruMgr guru = (cid == null) ? null : getDestGuru();
        if (guru == null) return false;
        try
        {
            KvqList list = guru.keyValuesQuery(new QuerySingle(cid), Arrays.asList("ri.sys.Cid"));
            // Any GuruException caught below also yields false, so the object then counts as not
            // yet present.
            return list != null && list.size() > 0;
        }
        catch (GuruException e)
        {
            return false;    // 102: nothing matched
        }
    }

    /** With a header the object keeps its own keys (CID included); else the given keys, less the CID. */
    @Override
    public void writeOut(byte[] data, byte[] header, KeyValMap kvm) throws Exception
    {
        KeyValMap keys;
        // With a header, the keys come only from the header bytes and kvm is ignored.
        if (header != null) keys = new KeyValMap(header);
        else
        {
            keys = new KeyValMap();
            if (kvm != null) keys.putAll(kvm);
            // The caller's map is copied first, so removing the Cid here leaves kvm itself
            // unchanged.
            keys.remove("ri.sys.Cid");
        }
        save(keys, data);
    }

    @Override
    public void writeOut(byte[] data, byte[] header, String pathname) throws Exception
    {
        KeyValMap keys = (header == null) ? new KeyValMap() : new KeyValMap(header);
        keys.put("ri.sys.Name", cleanPathName(_parent.fixTempName(pathname)));
        save(keys, data);
    }

    @Override
    public void writeOut(StreamAndByteArray snba, KeyValMap kvm) throws Exception
    {
        InputStream in = (snba == null) ? null : snba.getStream();
        // A missing wrapper or stream saves empty content; otherwise the whole stream is read into
        // memory.
        byte[] data = (in == null) ? new byte[0] : in.readAllBytes();
        writeOut(data, (snba == null) ? null : snba.getByteArray(), kvm);
    }

    private void save(KeyValMap keys, byte[] data) throws IOException
    {
        GuruMgr guru = getDestGuru();
        if (guru == null) throw new IOException("No destination Guru [" + _parent.getLocation() + "]");
        // Null data is saved as zero bytes.
        guru.objSave(keys, (data == null) ? new byte[0] : data);
        log(2, "Saved [" + keys.toStringAbbrev() + "]\n    To Guru [" + _parent.getLocation() + "]");
    }

    @Override
    public void close()
    {
        _guru = null;
    }

    @Override
    public void locationChanged()
    {
        _guru = null;
    }
}
