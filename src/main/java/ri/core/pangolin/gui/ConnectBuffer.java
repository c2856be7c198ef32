/*
 * Holds at most one input and one output connector between a drag's start and its release, and
 * records which kind was set last.
 */
package ri.core.pangolin.gui;

/**
 * Track a very tmp connection input/output.
 * Only once both input and output entries have been placed does a connection have value.
 */
public class ConnectBuffer
{
    private ChgrButnInput _inButn = null;
    private ChgrButnOutput _outButn = null;
    private boolean _lastWasInput = false;
    
    public void clear()
    {
        // setInput sets lastWasInput, so the flag is reset only after both entries are cleared.
        setOutput( null );
        setInput( null );
        _lastWasInput = false;
    }
    
    public void setInput( ChgrButnInput inButn )
    {
        _inButn = inButn;
        _lastWasInput = true;
    }
    public void setOutput( ChgrButnOutput outButn )
    {
        _outButn = outButn;
        _lastWasInput = false;
    }

    /**
     * Routes a button by isInputType and casts it, replacing any earlier entry of the same kind;
     * null leaves the buffer unchanged.
     */
    public void setIOButton( ChgrButnIO butn )
    {
        if( butn != null )
        {
            if( butn.isInputType() )
                setInput( (ChgrButnInput) butn );
            else
                setOutput( (ChgrButnOutput) butn );
        }
    }

    public ChgrButnInput getInput()
    {
        return _inButn;
    }
    public ChgrButnOutput getOutput()
    {
        return _outButn;
    }

    public boolean hasInput()
    {
        if( _inButn != null )
            return true;
        return false;
    }
    public boolean hasOutput()
    {
        if( _outButn != null )
            return true;
        return false;
    }
    
    public boolean lastWasInput(){
        return _lastWasInput;
    }
}
