package ri.core.guruagent;

import ri.core.container.KeyValMap;

//---------------------------------------------------------------
public class GuruEntry
// One Guru object (keys and content) taken from a .gzp file.
//---------------------------------------------------------------
{
  private String _cid;
  private byte[] _keyBytes;
  private KeyValMap _keys;
  private byte[] _data;

  // keys: the object's keys encoding, as stored in the archive.
  public GuruEntry(String cid, byte[] keys, byte[] data)
  {
    _cid = cid;
    _keyBytes = keys;
    _keys = new KeyValMap(keys);
    _data = data;
  }

  // The object's own ri.sys.Cid, else the name it had in the archive.
  public String getCid()
  {
    String cid = _keys.getValFor("ri.sys.Cid");
    return (cid == null || cid.length() == 0) ? _cid : cid;
  }

  public KeyValMap getKeyValMap() { return _keys; }

  public byte[] getData() { return _data; }

  public byte[] getKeysAsBytes() { return _keyBytes; }

  public String toString()
  {
    return "cid=" + getCid() + ",keys=[" + _keys.toStringAbbrev() + "],bytes=" + ((_data == null) ? 0 : _data.length);
  }
}
