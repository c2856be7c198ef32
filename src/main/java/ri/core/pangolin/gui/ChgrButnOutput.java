/*
 * Output connector drawn in green, with no label. Its tag is reported to the changer as its output
 * connection each time it changes, including during construction.
 */
package ri.core.pangolin.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

import ri.core.pangolin.model.RiChgr;

public class ChgrButnOutput extends ChgrButnIO
{

    public ChgrButnOutput( String tagValue, RiChgr chgr )
    {
        super( null, tagValue, chgr );
        
        _color = Color.green;
        if( _enabled )
            this.setBackground( _color );
    }
    
    public String setTag( String tagValue )
    {
        tagValue = super.setTag( tagValue );
        // Passes on the stored value, which is "--" when disconnected, rather than the argument.
        _chgr.setOutputConn( tagValue );
        return tagValue;
    }

    /**
     * Anchors lines at the right edge, halfway down, or at (0,0) if the button is not on screen.
     */
    public Point getTargetLoc()
    {
        try
        {
            Point p = getLocationOnScreen();
            Dimension sz = getSize();
            p.x += sz.width;
            p.y += sz.height/2;
            return p;
        }
        catch( Exception e )
        {}
        return pointZeroZero;
    }
    
    public boolean isInputType()
    {
        return false;
    }
}
