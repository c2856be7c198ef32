/*
 * Joins CffStreamIn and CffStreamOut so one type can be read and written.
 */
package ri.core.cff;

public interface CffStreamable extends CffStreamIn, CffStreamOut {
//----------------------------------------------------------------------------------------------
	
}
