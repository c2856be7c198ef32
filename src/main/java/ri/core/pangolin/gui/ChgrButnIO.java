/*
 * Shows a connector's tag in a small label and lets the user wire inputs to outputs by dragging
 * with the left button from one connector and releasing near another. The first drag event puts
 * the source into the shared ConnectBuffer. On release, the connector whose top-left corner is
 * nearest the release point is added to the buffer; the search covers the enclosing testplan panel
 * and nested ChgrButn children. If the buffer then holds one input and one output, their tags are
 * either matched or toggled off. A right-click menu disconnects, and setTag keeps the label text
 * and the connected flag in step.
 */
package ri.core.pangolin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.LineBorder;

import ri.core.pangolin.model.RiChgr;
import ri.core.pangolin.model.TagFactory;

/**
 * Base for the connector buttons on a changer. A button's tag text is its connection, and an input
 * and an output that show the same valid tag are connected.
 */
public abstract class ChgrButnIO extends JPanel
{
    /**
     * Small fixed font so the tag label stays compact inside the connector.
     */
    private static final Font _fontTag = new Font( "Arial", Font.PLAIN, 9 );

    /**
     * Fallback point returned by the subclasses' getTargetLoc when the button has no screen
     * location.
     */
    protected static final Point pointZeroZero = new Point( 0, 0 );

    /**
     * Shared by every connector, so it holds the state of one drag gesture at a time; the first
     * drag event of a gesture clears it.
     */
    public static ConnectBuffer _connectBuffer = new ConnectBuffer();

    protected RiChgr _chgr = null;
    private JLabel _lblTagVal = new JLabel();
    protected String _tagLabel = null;
    private JPopupMenu _popupMenu = null;
    
    protected Color _color;
    /**
     * True while a tag is set: setTag makes it true for any non-null value and false for null, and
     * while it is false getTag reports "--".
     */
    protected boolean _enabled = false;
    /**
     * Set on the first drag event of a gesture and cleared on the left-button release, so the
     * buffer is reset once per drag rather than on each motion event.
     */
    private boolean isDragging = false;
    
    public ChgrButnIO( String tagLabel, String tagVal, RiChgr chgr )
    {
        super( new FlowLayout(FlowLayout.CENTER,0,0) );
        _chgr = chgr;
        _tagLabel = tagLabel;
        // _chgr is assigned first because the subclass setTag overrides pass the tag to the
        // changer. setTag runs before guiInit so that doEnabled draws the border for the initial
        // tag.
        setTag( tagVal );
        
        guiInit();
    }
    
    private void guiInit()
    {
        setOpaque( true );
        
        // tag
        _lblTagVal.setFont( _fontTag );
        this.add( _lblTagVal );

        // The border reflects the state left by setTag in the constructor: a light gray line if a
        // tag is set, none otherwise.
        doEnabled( _enabled );

        _popupMenu = new JPopupMenu( "Menu" );
        this.add( _popupMenu );

        JMenuItem menuDisconnect = new JMenuItem( "disconnect" );
        menuDisconnect.setToolTipText( "Remove connection(s)" );
        _popupMenu.add( menuDisconnect );
        
        menuDisconnect.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                doDisconnectVars();
            }
        } );
        
        
        
        this.addMouseListener( new MouseListener()
        {
            public void mouseClicked( MouseEvent e )
            {
                if( e.getButton() == MouseEvent.BUTTON3 )
                {
                    mouseRightClick( e );
                }
            }

            public void mousePressed( MouseEvent e )
            {}

            public void mouseReleased( MouseEvent e )
            {
                // Only a left-button release ends a drag; releasing another button leaves
                // isDragging set.
                if( e.getButton() == MouseEvent.BUTTON1 )
                {
                    mouseLeftReleased( e );
                }
            }

            public void mouseEntered( MouseEvent e )
            {}

            public void mouseExited( MouseEvent e )
            {}
            
        } );

        this.addMouseMotionListener( new MouseMotionListener()
        {
            public void mouseDragged( MouseEvent e )
            {
                if( javax.swing.SwingUtilities.isLeftMouseButton( e ) )	// drag events carry no button
                {
                    mouseLeftDragged( e );
                }
            }

            public void mouseMoved( MouseEvent e )
            {}

        } );

    }

    private void mouseRightClick( MouseEvent e )
    {
        _popupMenu.show( e.getComponent(), e.getX(), e.getY() );
    }

    private void mouseLeftDragged( MouseEvent e )
    {
        // Only the first drag event of a gesture resets the buffer and registers this button as
        // the source; later motion events do nothing.
        if( !isDragging )
        {
            isDragging = true;
            _connectBuffer.clear();
            _connectBuffer.setIOButton( this );
        }
    }
    
    private void mouseLeftReleased( MouseEvent e )
    {
        if( isDragging )
        {
            isDragging = false;

            // Get list of all possible endpoints (all ChgrButnIO's)
            ArrayList<ChgrButnIO> endpoints = getTheIoEndpoints();

            // Find the closest endpoint to where the mouse was released, connect to it.
            Point locOnScrn = e.getLocationOnScreen();
            // Returns null when no endpoint has a screen location, and setIOButton ignores null.
            ChgrButnIO nearbyEndpoint = determineNearbyEndpoint( locOnScrn, endpoints );

            // The nearest endpoint may be this button or another of the same kind. In that case
            // setIOButton replaces the source entry, the buffer never holds both sides, and no
            // connection is made.
            _connectBuffer.setIOButton( nearbyEndpoint );

            if( _connectBuffer.hasInput()
                    && _connectBuffer.hasOutput() )
            {
                ChgrButnInput in = _connectBuffer.getInput();
                ChgrButnOutput out = _connectBuffer.getOutput();

                // Already connected?
                String inTag = in.getTag();
                String outTag = out.getTag();
                // Equal valid tags mean the pair is already connected, so the drag toggles it off
                // by clearing only the input's tag. Two "--" tags compare equal but are not valid,
                // so they fall through to the connect branch.
                if( inTag.equals( outTag )
                        && in.hasValidTag() )
                {
                    in.setTag( null );
                }
                else // not connected
                {
                    // The output's valid tag wins, then the input's, then a fresh one from
                    // TagFactory. For example, an output "A" and an input "B" both end with "A"; a
                    // tagless output and an input "B" both end with "B".
                    String tagName = null;
                    if( out.hasValidTag() )
                        tagName = outTag;
                    else if( in.hasValidTag() ) // Make an in dependent of a tagless out
                        tagName = inTag;
                    else // create new tag name for both to use
                        tagName = TagFactory.instance().nextAvailableTag();

                    in.setTag( tagName );
                    out.setTag( tagName );
                }
            }

            // The panel is laid out again after the label text changes, then repainted.
            Container mainPanel = getMainPanel();
            if( mainPanel != null )
            {
                mainPanel.validate();
                mainPanel.repaint();
            }
        }
    }
 
    /**
     * Collects every connector under the main panel, this one included, and returns an empty list
     * when no testplan panel encloses this button.
     */
    private ArrayList<ChgrButnIO> getTheIoEndpoints()
    {
        ArrayList<ChgrButnIO> butns = new ArrayList<ChgrButnIO>();

        Container mainPanel = getMainPanel();
        
        if( mainPanel != null )
        {
            int cnt = mainPanel.getComponentCount();
            for( int i = 0; i < cnt; i++ )
            {
                Component co = mainPanel.getComponent( i );
                appendIoEndpoints( co, butns );
            }
            return butns;
        }
        return butns;
    }
    
    /**
     * Handles one component. A connector is added as is; a ChgrButn contributes its output, its
     * inputs and, recursively, those of its child buttons. Any other component type adds nothing.
     */
    private void appendIoEndpoints( Component co, ArrayList<ChgrButnIO> butns )
    {
        if( co == null )
            return;
        
        if( co instanceof ChgrButnIO )
        {
            butns.add( (ChgrButnIO) co );
            return;
        }
        // else must be recursive child Butn
        if( co instanceof ChgrButn )
        {
            ChgrButn chgrButn = (ChgrButn)co;

            // add an output
            ChgrButnIO bo = chgrButn.getChgrButnOutput();
            if( bo != null )
                butns.add( bo );

            // add one or two inputs
            ArrayList<ChgrButnInput> list = chgrButn.getChgrButnInputs(false);
            if( list != null )
            {
                for( ChgrButnInput bi : list )
                {
                    if( bi != null )
                        butns.add( bi );
                }                
            }
            
            // check children
            ArrayList<ChgrButn> children = chgrButn.getButnChildren();

            if( children != null )
            {
                for( ChgrButn b : children )
                {
                    appendIoEndpoints( b, butns );
                }
            }
        }
    }

    /**
     * Picks the endpoint whose top-left corner is closest to the given screen point by
     * straight-line distance, keeping the first of any equal distances. Buttons whose
     * getLocationOnScreen throws, such as ones not showing, are skipped.
     */
    private ChgrButnIO determineNearbyEndpoint( Point locOnScreen, ArrayList<? extends ChgrButnIO>... butns )
    {
        ChgrButnIO nearest = null;
        double nearestDist = 0;
        
        for( ArrayList<? extends ChgrButnIO> list : butns )
        {
            for( ChgrButnIO butn : list )
            {
                try
                {
                    Point loc2 = butn.getLocationOnScreen();
                    if( nearest == null )
                    {
                        nearest = butn;
                        nearestDist = distanceBetween( locOnScreen, loc2 );
                    }
                    else
                    {
                        double dist = distanceBetween( locOnScreen, loc2 );
                        if( dist < nearestDist )
                        {
                            nearest = butn;
                            nearestDist = dist;
                        }
                    }
                }
                catch( Exception e )
                {}
            }
        }
        
        return nearest;
    }

    
    /**
     * Euclidean distance; for example, (10,10) to (13,14) gives sqrt(9+16) = 5.
     */
    private double distanceBetween( Point p1, Point p2 )
    {
        int xdist = p2.x - p1.x;
        int ydist = p2.y - p1.y;

        return Math.sqrt( (xdist*xdist) + (ydist*ydist) );
    }
    
    /**
     * Menu command.
     * Disconnect any variables that attach to this variable. 
     */
    public void doDisconnectVars()
    {
        // Nothing to do for an unconnected button.
        if( !hasValidTag() )
            return;

        // An output keeps its own tag and clears it from every input that shares it, so all its
        // connections go at once. An input just clears its own tag.
        if( !isInputType() )
        {
            String tagName = getTag();

            // e.g. connected variables
            ArrayList<ChgrButnIO> endpoints = getTheIoEndpoints();

            for( ChgrButnIO endpoint : endpoints )
            {
                if( endpoint.isInputType()
                        && endpoint.hasValidTag() )
                {
                    String other = endpoint.getTag();
                    if( tagName.equals( other ) )
                    {
                        endpoint.setTag( null );
                    }
                }
            }
        }
        else
        {
            setTag( null );
        }

        Container mainPanel = getMainPanel();
        if( mainPanel != null )
        {
            mainPanel.repaint();
        }
        
    }
    
    public abstract Point getTargetLoc();

    public abstract boolean isInputType();

    /**
     * Reads the label rather than _enabled: any non-empty text not starting with "--" counts, so
     * the "--" placeholder set by setTag is invalid.
     */
    public boolean hasValidTag()
    {
        String val = _lblTagVal.getText();
        if( val.length() > 0
                && !val.startsWith("--") )
            return true;
        return false;
    }

    /**
     * An unconnected button reports "--" whatever the label shows.
     */
    public String getTag()
    {
        if( !_enabled )
            return "--";
        return _lblTagVal.getText();
    }

    /**
     * A null value disconnects: the label shows "--" and the flag is cleared. The method returns
     * the text actually stored, which the subclasses pass to the changer.
     */
    public String setTag( String val )
    {
        if( val == null )
        {
            _enabled = false;
            val = "--";
        }
        else
        {
            _enabled = true;
        }

        _lblTagVal.setText( val );
        
        this.invalidate();
        return val;
    }

    /**
     * Overrides the Swing enabled state so that it means a tag is set.
     */
    public boolean isEnabled()
    {
        return _enabled;
    }

    /**
     * Sets the connected flag and draws or removes the border; since the border changes the
     * button's size, the button is invalidated.
     */
    private void doEnabled( boolean b )
    {
        _enabled = b;

        // Draw a border if actively connected
        if( b )
        {
            setBorder( new LineBorder( Color.lightGray, 1 ) );
        }
        else
        {
            setBorder( null );
        }

        this.invalidate(); // for size change
    }

    private Container getMainPanel()
    {
        try
        {
            // The main panel is the testplan panel holding the buttons, past any enclosing ChgrButn
            // levels (null outside one).
            return javax.swing.SwingUtilities.getAncestorOfClass( PanelTestplanBase_.class, this );
        }
        catch( Exception e )
        {
            System.out.println( "Error fetching container panel in "+getClass().getName()+".getMainPanel(): "+e );
            return null;
        }
    }

    /**
     * Gives the simple class name, then "label=tag" (or just the tag when there is no label, as
     * for an output), then ",disabled" and ",dragging" flags. For example, a connected input
     * labelled x with tag A gives "ChgrButnInput,x=A".
     */
    public String toString()
    {
        String className = getClass().getName();
        int p = className.lastIndexOf( "." );
        className = className.substring( p+1 );
        
        String tagVal = _lblTagVal.getText();
        return className
           +","
           +( _tagLabel == null ? tagVal : _tagLabel+"="+tagVal )
           +( _enabled ? "" : ",disabled" )
           +( isDragging ? ",dragging" : "" );
    }
}
