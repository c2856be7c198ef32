package ri.core.util;

import java.awt.Color;

/**
 * Cell colours for grid tables; any may be null (the renderer then keeps its own).
 */
public class RiAttributes
{
  private final Color _fgnd;
  private final Color _bgnd;
  private final Color _selFgnd;
  private final Color _selBgnd;

  public RiAttributes(Color fgnd, Color bgnd, Color selFgnd, Color selBgnd)
  {
    _fgnd = fgnd;
    _bgnd = bgnd;
    _selFgnd = selFgnd;
    _selBgnd = selBgnd;
  }

  public Color fgnd()    { return _fgnd; }
  public Color bgnd()    { return _bgnd; }
  public Color selFgnd() { return _selFgnd; }
  public Color selBgnd() { return _selBgnd; }
}
