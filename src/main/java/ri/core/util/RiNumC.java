package ri.core.util;

/**
 * Unique time-based stamp: base 36 (0-9A-Z) of a JVM-wide strictly increasing number taken
 * from the clock in ms.
 */
public class RiNumC
{
  private static long _last = 0;

  private final long _num;

  public RiNumC()
  {
    _num = next();
  }

  private static synchronized long next()
  {
    long now = System.currentTimeMillis();
    _last = (now > _last) ? now : _last + 1;
    return _last;
  }

  public String toString()
  {
    return Long.toString(_num, 36).toUpperCase();
  }
}
