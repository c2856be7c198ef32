/*
 * Input connector drawn in blue. Its tag is reported to the changer as the connection of its
 * labelled input each time it changes, including during construction.
 */
package ri.core.pangolin.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

import ri.core.pangolin.model.RiChgr;

public class ChgrButnInput extends ChgrButnIO
{

    public ChgrButnInput( String tagLabel, String tagValue, RiChgr chgr )
    {
        super( tagLabel, tagValue, chgr );
        
        _color = new Color( 65, 105, 225 ); // blue
        if( _enabled )
            this.setBackground( _color );
    }

    public String setTag( String tagValue )
    {
        tagValue = super.setTag( tagValue );
        // Passes on the stored value, which is "--" when disconnected, rather than the argument.
        _chgr.setInputConn( _tagLabel, tagValue );
        return tagValue;
    }

    /**
     * Anchors lines at the left edge, halfway down, or at (0,0) if the button is not on screen.
     */
    public Point getTargetLoc()
    {
        try
        {
            Point p = getLocationOnScreen();
            Dimension sz = getSize();
            p.y += sz.height/2;
            return p;
        }
        catch( Exception e )
        {}
        return pointZeroZero;
    }

    public boolean isInputType()
    {
        return true;
    }
}
