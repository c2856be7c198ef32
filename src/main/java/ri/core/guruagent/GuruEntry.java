package ri.core.guruagent;

import java.nio.charset.StandardCharsets;

import ri.core.container.KeyValMap;

//---------------------------------------------------------------
public class GuruEntry
// One Guru object (keys and content) taken from a .gzp file.
//---------------------------------------------------------------
{
  private String _cid;
  private KeyValMap _keys;
  private byte[] _data;

  public GuruEntry(String cid, KeyValMap keys, byte[] data)
  {
    _cid = cid;
    _keys = (keys == null) ? new KeyValMap() : keys;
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

  // Keys encoding: key=value pairs separated by GS, ISO-8859-1 (what KeyValMap(byte[]) reads).
  public byte[] getKeysAsBytes()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < _keys.size(); i++)
    {
      if (i > 0) sb.append('\u001d');
      sb.append(_keys.getKeyValueAt(i));
    }
    return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
  }

  public String toString()
  {
    return "cid=" + getCid() + ",keys=[" + _keys.toStringAbbrev() + "],bytes=" + ((_data == null) ? 0 : _data.length);
  }
}
