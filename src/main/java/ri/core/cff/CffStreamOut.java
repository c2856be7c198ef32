package ri.core.cff;

import java.io.IOException;

/**
 * Objects given to CffReflection.copyToClipboard have this type; pasting them back also needs
 * CffStreamIn.
 */
public interface CffStreamOut {
//----------------------------------------------------------------------------------------------
	
	/**
	 * Writes this object to the given CffWriter.
	 * 
	 * @param out
	 *            the CffWriter to consume attributes that represent the whole (or relevant parts)
	 *            of this object
	 * 
	 * @throws IOException
	 *             if the IO underlying the CffWriter breaks.
	 */
	public void cffStreamOut(CffWriter out) throws IOException;

//----------------------------------------------------------------------------------------------
}
