package ri.core.cff;

import java.io.IOException;

/**
 * Implementers need a public no-argument constructor, since CffReflection builds them through
 * getConstructor before calling cffStreamIn.
 */
public interface CffStreamIn {

//----------------------------------------------------------------------------------------------
	                        
    /**
     * Empty constructors are required for all CFF-In objects!
     *  
     * @param din the input source where the object will rebuild itself from serial form
     * @return a TRUE if there was no error
     * @throws IOException
     */
    public Boolean cffStreamIn(CffReader din) throws IOException;

//----------------------------------------------------------------------------------------------
}
