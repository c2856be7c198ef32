package ri.core.pangolin.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import ri.core.math.spline.CSpline;
import ri.core.pangolin.SETTINGS;

/**
 * Turn start and end points into the control points needed to draw a spline(ish)
 * dataflow connection with one inflection after the first point and a second inflection
 * before the final point. 
 */
public class DataflowLines
{
    private static final Color dataFlowLineColor = Color.red;
    
    /**
     * Both flags are reset on every drawConnection call, so they only describe the current line.
     */
    private boolean cpOpposite = false; // is a mirror image (dst is to the left of src)
    private boolean cpSwapXy = false;   // quirky drawing: either the src/dst x/y values were swapped to get to here
                                        // or this is a full mirror image
    private double[] cpX;
    private double[] cpY;

    
    /**
     * Draw a line connecting two points (global screen locations).
     */
    public void drawConnection( Graphics g, Point src, Point dst, Point ref )
    {
        // Preconditions
        if( dst == null || src == null )
            return;
        
        g.setColor( dataFlowLineColor );

        boolean doCurved = SETTINGS.BEZIER_DATAFLOW_LINES;
        cpOpposite = false;
        cpSwapXy = false;
        
        // A near-vertical line is drawn straight, because the spline samples along x and has
        // almost no x range to work with.
        if( Math.abs( dst.x - src.x) < 2  ) // nearly vertical: draw a straight line
            doCurved = false;
        
        // Endpoints are swapped so src is on the left. The swap writes into the caller's Point
        // objects.
        if( src.x > dst.x )
        {
            // bah, just swap them putting src on the left
            int tmp = src.x;
            src.x = dst.x;
            dst.x = tmp;
            
            tmp = src.y;
            src.y = dst.y;
            dst.y = tmp;

            // Both flags are always set together, so a swapped line uses the four-point control
            // set.
            cpSwapXy = true;
            cpOpposite = true;
        }

        if( doCurved )
        {
            int len = makeControlPointsFrom( src, dst, ref );
            
            int n = len-1;
            try
            {
                // Draw lines per curve
                double xDelta = cpX[n]-cpX[0];
                // About one sample per 3 px of width, with at least 2. For example, xDelta 90
                // gives 30 samples with xIncr round(90/29) = 3.
                int pointCnt = (int)Math.round(xDelta/3);
                if( pointCnt < 2 )
                    pointCnt = 2;
                int[] xa = new int[pointCnt];
                int[] ya = new int[pointCnt];

                int xIncr = (int)Math.round(xDelta/(pointCnt-1));
                if( xIncr < 1 )
                    xIncr = 1;

                xa[0] = (int)Math.round(cpX[0]);
                ya[0] = (int)Math.round(cpY[0]);
                
                // The last sample is pinned to the exact end, because the rounded steps can drift
                // away from it.
                xa[pointCnt-1] = (int)Math.round(cpX[n]);
                ya[pointCnt-1] = (int)Math.round(cpY[n]);
                

                try
                {
                    CSpline spline = new CSpline( cpX, cpY );
                    for( int i = 1; i < (pointCnt-1); i++ )
                    {
                        xa[i] = xa[i - 1] + xIncr;
                        try
                        {
                            // If one x cannot be evaluated, the previous y is reused and drawing
                            // continues.
                            ya[i] = spline.evalToInt( xa[i], true );
                        }
                        catch( IllegalArgumentException e )
                        {
                            ya[i] = ya[ i-1 ];

                            System.out.println( "Spline x values error: "+e.getMessage() );
                        }
                    }

                    g.drawPolyline( xa, ya, xa.length );
                }
                catch( IllegalArgumentException e )
                {
                    // A spline that cannot be built falls back to the straight line below.
                    doCurved = false;
                }
            }
            catch( Exception e )
            {
                System.out.println( "Error drawing dataflow line: "+e );
                e.printStackTrace();
                
                doCurved = false;
            }
        }

        if( !doCurved )
        {
            // Failover processing
            g.drawLine( src.x - ref.x, src.y - ref.y, dst.x - ref.x, dst.y - ref.y );
        }
    }

    /**
     * Convert the source data args into several properly placed (x,y) points
     * defining key locations where the dataflow line changes direction sufficiently
     * to be clearly visible.
     * This doesn't draw the line, just fills in local arrays.
     */
    private int makeControlPointsFrom( Point src, Point dst, Point ref )
    {
        // Returns the number of control points: 4 when swapped, otherwise 5.
        int n;
        
        // Quick simple line
        if( cpSwapXy )
        {
            n = 3;
            cpX = new double[n+1];
            cpY = new double[n+1];

            // bah, just directly store the source and destination.
            cpX[0] = (double)src.x-ref.x;
            cpY[0] = (double)src.y-ref.y;
            cpX[n] = (double)dst.x-ref.x;
            cpY[n] = (double)dst.y-ref.y;

            // node slightly right and vertically centered
            // between from and to.
            cpX[1] = cpX[0] + (cpX[n] - cpX[0])*7f/16f;
            cpY[1] = cpY[0];

            // node slightly left and vertically centered between.
            cpX[2] = cpX[0] + (cpX[n] - cpX[0])*9f/16f;
            cpY[2] = cpY[n];
        }
        // Five point S curve (Bezier-ish)
        else
        {
            n = 4;
            cpX = new double[n+1];
            cpY = new double[n+1];

            cpX[0] = (double)src.x-ref.x;
            cpY[0] = (double)src.y-ref.y;
            cpX[n] = (double)dst.x-ref.x;
            cpY[n] = (double)dst.y-ref.y;


            if( cpOpposite ) // first pt is right of last pt e.g. going leftward
            {
                cpX[1] = -(cpX[0] + cpX[n])*4f/16f; // node slightly left still vertically centered
                cpY[1] = cpY[0];

                cpX[2] = (cpX[0] + cpX[n])*8f/16f; // node slightly right still vertically centered
                cpY[2] = (cpY[0] + cpY[n])/2;

                cpX[3] = -(cpX[0] + cpX[n])*12f/16f; // node slightly right still vertically centered
                cpY[3] = cpY[n];
            }
            else // right (profile)
            {
                // These are placed along the span between the end x values, at 7/16, 8/16 and
                // 9/16 of its width. For example, 100 to 200 gives 143.75, 150 and 156.25.
                cpX[1] = cpX[0] + (cpX[n] - cpX[0])*7f/16f; // node slightly right
                cpY[1] = cpY[0]; // node top centered

                cpX[2] = cpX[0] + (cpX[n] - cpX[0])*8f/16f; // node slightly left of center of line
                cpY[2] = (cpY[0] + cpY[n])/2;

                cpX[3] = cpX[0] + (cpX[n] - cpX[0])*9f/16f; // node slightly left
                cpY[3] = cpY[n]; // node bottom centered
            }
        }

        return n+1;
    }
}
