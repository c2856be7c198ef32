/*
 * Parses the lines of one Source item into settings, then runs each MATCHON criterion as a Guru
 * key-values query and passes every surviving match to performSourceAction. By default that action
 * sends the match to every attached Destination and tags the object in the Guru once all of them
 * took it. Before any query, execute() builds the key list from ri.sys.Cid, each destination's
 * required keys, the tag keys and the subclass's addInNeededKeys. It then brackets each
 * criterion's objects with startSourceActions and finishSourceActions, and fetchAndSendTheList
 * runs that same sequence over GuruEntry objects. Destinations must be added with addDest before
 * execute(), and the Guru connection is fetched lazily and dropped by close().
 */
package ri.core.guruagent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.container.KeyValMap;
import ri.core.guru.GuruAccess;
import ri.core.guru.GuruException;
import ri.core.guru.GuruMgr;
import ri.core.guru.KvqList;
import ri.core.guru.Query;
import ri.core.guru.QuerySingle;
import ri.core.guru.StreamAndByteArray;
import ri.core.util.Csv;

//---------------------------------------------------------------
public abstract class Source_
// Base of every agent source: reads the Source item (NAME, MATCHON, LOCATION, LOCATIONMATCHON,
// TAGKEYCOPIED, ADI_*), queries the Guru and hands each match to the subclass, which sends it to
// the destinations attached by SourcesList.
//---------------------------------------------------------------
{
  protected GuruAgentFunction _parent;
  protected String _location = null;
  protected String _locationMatchOn = null;
  protected String _tagKeyCopied = null;    // "key=value[,key=value]"; null: no tagging
  protected String _ADI_uniqueId = null;
  protected String _ADI_username = null;
  protected String _ADI_passwd = null;
  protected String _ADI_groupRid = null;

  private String _name = null;
  private ArrayList<String> _matchOn = new ArrayList<String>();
  private ArrayList<Destination> _dests = new ArrayList<Destination>();
  /**
   * Kept so that destinations added later through addDest get the same extension change.
   */
  private String _destChangeFileExt = null;
  private GuruMgr _guru = null;


  //---------------------------------------------------------------
  public Source_(GuruAgentFunction parent, CffReader din) throws IOException
  //---------------------------------------------------------------
  {
    _parent = parent;
    String s;
    // Reads until the reader returns null. Only the first CSV field is split at its first '=':
    // "LOCATION=/data" gives key LOCATION and value "/data", and a field without '=' becomes the
    // key with an empty value. Keys are compared ignoring case.
    while ((s = din.getNextLineAsString()) != null)
    {
      String[] sa = Csv.toArray(s);
      if (sa == null || sa.length == 0 || sa[0] == null) continue;
      int p = sa[0].indexOf('=');
      String key = ((p < 0) ? sa[0] : sa[0].substring(0, p)).trim();
      String val = (p < 0) ? "" : sa[0].substring(p + 1).trim();
      // NAME, LOCATION, LOCATIONMATCHON and the ADI_* entries keep only the first CSV field, so
      // their values end at the first comma. A repeated key overwrites the earlier value, except
      // MATCHON, which adds one more criterion.
      if (key.equalsIgnoreCase("NAME"))                 _name = val;
      else if (key.equalsIgnoreCase("MATCHON"))         _matchOn.add(joinRest(val, sa));
      else if (key.equalsIgnoreCase("TAGKEYCOPIED"))    _tagKeyCopied = joinRest(val, sa);
      else if (key.equalsIgnoreCase("LOCATION"))        _location = val;
      else if (key.equalsIgnoreCase("LOCATIONMATCHON")) _locationMatchOn = val;
      else if (key.equalsIgnoreCase("ADI_UNIQUEID"))    _ADI_uniqueId = val;
      else if (key.equalsIgnoreCase("ADI_USERNAME"))    _ADI_username = val;
      else if (key.equalsIgnoreCase("ADI_PASSWD"))      _ADI_passwd = val;
      else if (key.equalsIgnoreCase("ADI_GROUPRID"))    _ADI_groupRid = val;
      else log(2, "Source [" + _name + "]: unknown entry ignored: " + s);
    }
  }

  // "MATCHON=a=1,b=2" arrives split at the commas: put the fields back together.
  private static String joinRest(String first, String[] sa)
  {
    // Example: first "a=1" with sa = ["MATCHON=a=1", "b=2", " "] gives "a=1,b=2". Blank fields are
    // skipped, and an empty result returns null.
    StringBuilder sb = new StringBuilder(first);
    for (int i = 1; i < sa.length; i++)
      if (sa[i] != null && sa[i].trim().length() > 0) sb.append(',').append(sa[i].trim());
    return (sb.length() == 0) ? null : sb.toString();
  }


  //---------------------------------------------------------------
  public void execute()
  //---------------------------------------------------------------
  {
    // With no destinations nothing could be sent, so execute returns before any query.
    if (_dests.isEmpty())
    {
      log(1, getSourceDescription() + " [" + _name + "]: No destination specified. Aborted.");
      return;
    }
    // ri.sys.Cid always comes first because deduplication and tagging read it. Tag keys are added
    // only when missing, so cleanUpGuruResponseList can compare the tag values.
    ArrayList<String> keys = new ArrayList<String>();
    keys.add("ri.sys.Cid");
    for (Destination d : _dests) d.addInRequiredKeys(keys);
    if (_tagKeyCopied != null)
      for (String k : new KeyValMap(_tagKeyCopied, true).keySet())
        if (!keys.contains(k)) keys.add(k);
    addInNeededKeys(keys);
    // keepGoing() is checked before each criterion and before each object, so a stop request ends
    // the run between objects.
    for (int i = 0; i < _matchOn.size() && _parent.keepGoing(); i++)
    {
      // If no Guru is available, the remaining criteria are abandoned as well, not just this one.
      GuruMgr guru = getGuru();
      if (guru == null)
      {
        log(1, getSourceDescription() + " [" + _name + "]: No Guru available. Aborted.");
        return;
      }
      String criteria = _matchOn.get(i);
      KvqList list = null;
      // NO_MATCH is not treated as a failure: list stays null, the cleanup returns null and len
      // becomes 0. Any other GuruException skips only this criterion.
      try { list = guru.keyValuesQuery(new Query(criteria, 0), keys); }
      catch (GuruException e)
      {
        if (e.getGuruErrorCode() != GuruException.NO_MATCH)
        {
          log(1, getSourceDescription() + ": Guru query [" + criteria + "] failed: " + e.getMessage());
          continue;
        }
      }
      list = cleanUpGuruResponseList(guru, list, i);
      int len = (list == null) ? 0 : list.size();
      log(2, getSourceDescription() + ": " + len + " object(s) to copy for [" + criteria + "]");
      if (len == 0) continue;

      // The start and finish hooks run only for criteria with at least one object. A failing
      // object is logged and the rest still go.
      startSourceActions();
      for (int j = 0; j < len && _parent.keepGoing(); j++)
      {
        KeyValMap kvm = list.get(j);
        try { performSourceAction(kvm); }
        catch (Exception e)
        {
          log(1, getSourceDescription() + ": Error copying [" + kvm.toStringAbbrev() + "]: " + e);
        }
      }
      // finishSourceActions also runs when keepGoing() cut the inner loop short.
      try { finishSourceActions(); }
      catch (Exception e) { log(1, getSourceDescription() + ": Error finishing [" + criteria + "]: " + e); }
    }
  }


  public String getSourceName() { return _name; }

  //---------------------------------------------------------------
  public void addDest(Destination d)
  //---------------------------------------------------------------
  {
    // Applying any pending change here means setDestChangeFileExt and addDest may be called in
    // either order.
    if (_destChangeFileExt != null) d.changeFileExt(_destChangeFileExt);
    _dests.add(d);
  }

  public void closeDests()
  {
    for (Destination d : _dests) d.close();
  }

  // The shared Guru connection stays open for the others; the next getGuru() fetches it again.
  public void close()
  {
    _guru = null;
  }


  //---------------------------------------------------------------
  protected GuruMgr getGuru()
  //---------------------------------------------------------------
  {
    if (_guru == null)
    {
      // The connection is cached in _guru until close(), and super-user mode is set on each newly
      // fetched connection.
      _guru = GuruAccess.localHookup(false);
      if (_guru != null) _guru.setSuperUserMode(true);
    }
    return _guru;
  }

  protected void log(int level, String s) { Logger.instance().out(level, s); }

  protected int getDestinationsCnt() { return _dests.size(); }

  protected Destination getDestination(int i) { return _dests.get(i); }

  protected String getMatchOnCriteria(int ndx)
  {
    // An out-of-range index returns null instead of throwing.
    return (ndx < 0 || ndx >= _matchOn.size()) ? null : _matchOn.get(ndx);
  }

  // null keeps each file's own extension.
  protected void setDestChangeFileExt(String ext)
  {
    _destChangeFileExt = ext;
    // Applied to the destinations already attached, and remembered for those added later.
    for (Destination d : _dests) d.changeFileExt(ext);
  }


  //---------------------------------------------------------------
  // Sending: true only when every destination took the object.
  //---------------------------------------------------------------
  protected boolean sendOutTheData(KeyValMap kvm)
  {
    // ok starts false with no destinations, so an empty list never counts as sent. An object
    // already at a destination counts as success there. One destination's exception does not stop
    // the others.
    boolean ok = !_dests.isEmpty();
    for (Destination d : _dests)
    {
      try
      {
        if (d.isAlreadyExisting(kvm))
          log(2, "Already at destination [" + d.getName() + "]: [" + kvm.toStringAbbrev() + "]");
        else
          d.writeOut(getSourceStreamData(), kvm);    // a fresh stream per destination
      }
      catch (Exception e) { ok = false; logSendError(d, e); }
    }
    return ok;
  }

  protected boolean sendOutTheData(byte[] data, byte[] guruAttributes, KeyValMap kvm)
  {
    // Unlike the KeyValMap and GuruEntry variants, the byte-array variants write without the
    // isAlreadyExisting check.
    boolean ok = !_dests.isEmpty();
    for (Destination d : _dests)
    {
      try { d.writeOut(data, guruAttributes, kvm); }
      catch (Exception e) { ok = false; logSendError(d, e); }
    }
    return ok;
  }

  protected boolean sendOutTheData(byte[] data, byte[] guruAttributes, String filename)
  {
    boolean ok = !_dests.isEmpty();
    for (Destination d : _dests)
    {
      try { d.writeOut(data, guruAttributes, filename); }
      catch (Exception e) { ok = false; logSendError(d, e); }
    }
    return ok;
  }

  protected boolean sendOutTheData(GuruEntry e)
  {
    boolean ok = !_dests.isEmpty();
    for (Destination d : _dests)
    {
      try
      {
        // Same existence check as for query results, but it writes the entry's raw data and key
        // bytes from the archive.
        if (d.isAlreadyExisting(e))
          log(2, "Already at destination [" + d.getName() + "]: " + e.getCid());
        else
          d.writeOut(e.getData(), e.getKeysAsBytes(), e.getKeyValMap());
      }
      catch (Exception ex) { ok = false; logSendError(d, ex); }
    }
    return ok;
  }

  private void logSendError(Destination d, Exception e)
  {
    log(1, getSourceDescription() + ": Unable to send to destination [" + d.getName() + "] because " + e);
  }


  //---------------------------------------------------------------
  // Tagging the source objects once copied.
  //---------------------------------------------------------------
  protected void tagSourceFilesAsSuccessfullyCopied(KeyValMap kvm)
  {
    tagCid((kvm == null) ? null : kvm.getValFor("ri.sys.Cid"));
  }

  protected void tagSourceFilesAsSuccessfullyCopied(GuruEntry e)
  {
    tagCid((e == null) ? null : e.getCid());
  }

  private void tagCid(String cid)
  {
    // Without TAGKEYCOPIED or a CID nothing is tagged. A failed tag is only logged, so that object
    // still matches the criteria, is not filtered by the tag check, and can be sent again on a
    // later run.
    if (_tagKeyCopied == null || cid == null) return;
    GuruMgr guru = getGuru();
    try
    {
      // Throwing here makes a missing Guru end up in the same log line as a failed keySet.
      if (guru == null) throw new GuruException("no Guru");
      guru.keySet(new QuerySingle(cid), new KeyValMap(_tagKeyCopied, true));
    }
    catch (Exception e) { log(1, "Unable to tag [" + cid + "] with [" + _tagKeyCopied + "] because " + e); }
  }


  //---------------------------------------------------------------
  // Steps that subclasses override.
  //---------------------------------------------------------------
  protected void fetchAndSendTheList(HashMap<String,GuruEntry> entries)
  {
    // The start hook runs even when entries is null or empty. HashMap iteration gives the entries
    // in no fixed order.
    startSourceActions();
    if (entries != null)
      for (GuruEntry e : entries.values())
      {
        if (!_parent.keepGoing()) break;
        try { performSourceAction(e); }
        catch (Exception ex) { log(1, getSourceDescription() + ": Error copying [" + e + "]: " + ex); }
      }
    // Only a GuruException from the finish hook is caught here.
    try { finishSourceActions(); }
    catch (GuruException e) { log(1, getSourceDescription() + ": " + e.getMessage()); }
  }

  // Drops repeated CIDs and, with a tag set, objects that already carry it.
  protected KvqList cleanUpGuruResponseList(GuruMgr guru, KvqList matchingKeys, int matchOnNdx)
  {
    // A null list passes through as null, which execute() reads as 0 objects. Example: rows with
    // CIDs A, B, A give A, B, and with tag "copied=yes" a row whose copied key is "yes" is
    // dropped. Rows without a CID are never deduplicated.
    if (matchingKeys == null) return null;
    KeyValMap tag = (_tagKeyCopied == null) ? null : new KeyValMap(_tagKeyCopied, true);
    HashSet<String> seen = new HashSet<String>();
    KvqList clean = new KvqList();
    for (int i = 0; i < matchingKeys.size(); i++)
    {
      KeyValMap kvm = matchingKeys.get(i);
      String cid = kvm.getValFor("ri.sys.Cid");
      if (cid != null && !seen.add(cid)) continue;
      if (tag != null && carriesTag(kvm, tag)) continue;
      clean.add(kvm);
    }
    return clean;
  }

  private static boolean carriesTag(KeyValMap kvm, KeyValMap tag)
  {
    // Every tag key must hold the same value. A key missing from kvm yields null there, so the
    // object counts as untagged.
    for (String k : tag.keySet())
      if (!tag.getValFor(k).equals(kvm.getValFor(k))) return false;
    return true;
  }

  protected void startSourceActions() { }

  protected void performSourceAction(KeyValMap kvm) throws GuruException
  {
    // Tags only when every destination succeeded, so a partial failure leaves the object to be
    // matched again.
    if (sendOutTheData(kvm)) tagSourceFilesAsSuccessfullyCopied(kvm);
  }

  protected void performSourceAction(GuruEntry e)
  {
    // getCid() is null only when neither ri.sys.Cid nor an archive name is present.
    if (e.getCid() == null)
    {
      log(1, getSourceDescription() + ": No CID found for entry: [" + e + "] Skipped.");
      return;
    }
    if (sendOutTheData(e)) tagSourceFilesAsSuccessfullyCopied(e);
  }

  protected void finishSourceActions() throws GuruException { }

  /**
   * sendOutTheData(KeyValMap) calls this once per destination, so each write reads a stream of its
   * own.
   */
  protected abstract StreamAndByteArray getSourceStreamData() throws GuruException, IOException;
  protected abstract String getSourceDescription();
  /**
   * Subclasses append the keys that their own performSourceAction reads from each match.
   */
  protected abstract void addInNeededKeys(List<String> keys);


  //---------------------------------------------------------------
  public String toString()
  //---------------------------------------------------------------
  {
    StringBuilder sb = new StringBuilder();
    sb.append("name=").append(_name).append(",matchOn=").append(_matchOn);
    if (_location != null) sb.append(",location=").append(_location);
    if (_tagKeyCopied != null) sb.append(",tag=").append(_tagKeyCopied);
    sb.append(",dests=").append(_dests);
    return sb.toString();
  }
}
