/*
 * Declares one no-argument method, rollDigit, that returns nothing; implementers supply all of its
 * behavior.
 */
package ri.core.pangolin.editor;

public interface RollableDigit
	{
	//---------------------------------------------------
	public void rollDigit();
	//---------------------------------------------------

	} // end interface RollableDigit
