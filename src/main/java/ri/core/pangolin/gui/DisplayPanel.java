/*
 * Paints a background image stretched over the panel and, when a testplan item is selected,
 * replaces the panel's content with a structured test pane for that item. The image is loaded from
 * a class resource on the first paint and dropped on each resize, so the next paint reloads it.
 * Sections with no entries are filled in on demand before display, and the tree model is then told
 * that its structure changed.
 */
package ri.core.pangolin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.ImageObserver;
import java.text.DecimalFormat;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

import ri.core.panel.Emit;
import ri.core.pangolin.model.TestplanSection;
import ri.core.pangolin.model.Testplan_;
import ri.core.pangolin.model.TpItem_;

public class DisplayPanel extends JPanel
{
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.000");
    
    /**
     * Allows one load attempt per panel size: the first paint clears it and a resize sets it
     * again.
     */
    private boolean _bgNeedsInit = true;
    private Image _bgImage = null;

    private PanelStructdTestPane _structdTestPane = null;

    public DisplayPanel(  )
    {
        this.setLayout( new BorderLayout() );

        this.addComponentListener( new ComponentAdapter()
        {
            public void componentResized( ComponentEvent e )
            {
                // Drops the image and allows one new load on the next paint.
                _bgNeedsInit = true;
                _bgImage = null;
                super.componentResized( e );
            }

            public void componentShown( ComponentEvent e )
            {}

            public void componentMoved( ComponentEvent e )
            {
            }

            public void componentHidden( ComponentEvent e )
            {}
            
            
        } );
    }

    public PanelStructdTestPane getStructdTestPane()
    {
        return _structdTestPane;
    }

    private ImageObserver _imageObserver = new ImageObserver()
    {
        
        public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height )
        {
            // Returning false once a full frame, all bits or an error is reported tells AWT to
            // stop sending updates for this drawing.
            boolean imageIsDone = ( infoflags & ( FRAMEBITS | ALLBITS | ERROR ) ) != 0;

            // Stop listening if imageIsDone is true, otherwise keep listening.
            return !imageIsDone;
        }
    };

    protected void paintComponent( Graphics g )
    {
        super.paintComponent( g );
        Graphics2D g2d = (Graphics2D)g;

        if( _bgImage == null
                && _bgNeedsInit )
        {
            // Cleared before loading, so a failed load is not retried on every paint, only after
            // the next resize.
            _bgNeedsInit = false;

            String bgImageName = "pango.jpeg"; 
            
            try
            {
                _bgImage = new ImageIcon( PangoEditor.class.getResource( bgImageName ) ).getImage();
            }
            catch( Exception e )
            {
            }
        }
        
        if( _bgImage != null )
        {
            Dimension pnlSz = getSize();
            Insets insets = getInsets();
            // The image is scaled to the full panel size and offset by the insets.
            g.drawImage( _bgImage, insets.left, insets.top, pnlSz.width, pnlSz.height, _imageObserver );
        }
    }

    
    
    /**
     * Show this clicked on element (Category, Test, or Section).
     */
    public void showThisOne( TreePath treepath, Testplan_ testplan )
    {
        // Remove anything currently displayed
        this.removeAll();

        // A null path leaves the panel empty.
        Object testplanItem = treepath == null ? null : treepath.getLastPathComponent();

        if( testplanItem != null )
        {
            if( testplanItem instanceof TpItem_ )
            {
                TpItem_ tpi = (TpItem_)testplanItem;

                // Notice if this is a structured test.
                if( tpi instanceof TestplanSection )
                {
                    TestplanSection section = (TestplanSection)tpi;

                    // Only an empty section is loaded, so its subsections are gathered once. The
                    // time taken prints in seconds with three decimals; for example, 1234 ms
                    // prints as 1.234.
                    if( section.getSectionEntryCnt() == 0 )
                    {
                        System.out.print( "Load: \""+section+"\"" );
                        long t0 = System.currentTimeMillis();
                        try
                        {
                            section.gatherUpTheSubsections();

                        }
                        catch( Exception e )
                        {
                            Emit.out( "Error filling in section entries for \""+section+"\": "+e );
                        }
                        long t1 = System.currentTimeMillis();
                        System.out.println( " ("+ decimalFormat.format( (t1-t0)/1e3 ) +" sec)" );


                        // Tells the tree that this node's children changed, which happens even
                        // when gathering failed.
                        testplan.fireTreeStructureChanged( treepath.getPath() );
                    }
                }

                // Update the panel view
                _structdTestPane = new PanelStructdTestPane( tpi );
                _structdTestPane.setSelfAsAutopasteTarget();
                this.add( _structdTestPane, BorderLayout.CENTER );
            }
            else
            {
                Emit.out( "Warning: Testplan attempted to display unknown type: "+testplanItem );
            }
        }
        // Revalidate and repaint so that both the removal and the new pane show.
        this.revalidate();
        this.repaint();
    }

    
}
