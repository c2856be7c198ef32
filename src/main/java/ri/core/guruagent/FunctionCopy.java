package ri.core.guruagent;

import java.io.IOException;

import ri.core.cff.CffReader;
import ri.core.panel.Emit;

/*************************************************************************
****************************** Class ***********************************
****************************** FunctionCopy*****************************
********* This is the controling object for a gurumgr_copy_agent ********
********** that runs each configured source and its destinations. *******
**************************************************************************/
public class FunctionCopy extends GuruAgentFunction {

	/**
	 * Filled while reading the configuration and walked in that same order by doYourThing.
	 */
	protected SourcesList _sources = new SourcesList();

	/** Get the name of this function, suitable to display in a panel - make this
	* as descriptive as you like. */
	@Override
	public String getFunctionTitle() { return "Guru Agent: Copy Function"; }

	/**
	 * Subclasses override this to read a different kind of source with the same parsing and run
	 * loop.
	 */
	protected Source_ sourceFactory(CffReader din) throws IOException {return new Source_Copy(this, din);}

	/** Do all the sources. */
	protected @Override
	void doYourThing() {
		Source_ src;
		int cnt = _sources.getSourceCnt();
		// Sources run in configuration order. After an abort, the remaining sources are never
		// started.
		for (int i = 0; i < cnt; ++i) {
			if (!keepGoing()) break;
			_sources.getSource(i).execute();
		}

		if (!keepGoing()) log(1, "***Copy Task Aborted");
		else log(2, "Finished Copying Files");

		// Close all open resources
		for (int i = 0; i < cnt; ++i) {
			// The close pass covers all sources, executed or not, and closes destinations before
			// the source.
			src = _sources.getSource(i);
			src.closeDests();
			src.close();
		}
	}

	/*** Stream in from the CffIn. Normally the listener should call the
	* other signature of this method
	* @return null if more data required (e.g. at a begin/end item). Otherwise
	*   returns true for done, false if data error or read interrupted. **/
	@Override
	public Boolean cffStreamIn(CffReader din) throws IOException {
		// The base class reads its own settings first. This loop then takes the remaining items.
		super.cffStreamIn(din);
		while (din.ready()) {
			String itemName = din.getNextItem();
			if (null == itemName) return null;
			// Items starting with '#' are comments and are skipped.
			if (itemName.startsWith("#")) continue;
			if (itemName.equalsIgnoreCase("Source")) {
				_sources.addSource(sourceFactory(din));
			} else if (itemName.equalsIgnoreCase("Dest")) {
				_sources.addDest(new Destination(din));
			} else if (itemName.equalsIgnoreCase("Checksum")) {
				verifyChecksum(din);
			} else {
				// An unknown keyword only produces an error message and does not stop the read.
				Emit.err("Unrecognized keyword [" + itemName + "] reading in [" +
					getAgentTitle() + "] (in " + this.getClass().getName() + ".cffStreamIn()");
			}
		}
		return null;
	}

	/** Override of Object.toString(). */
	@Override
	public String toString() {
		return super.toString() + _sources.toString();
	}
}
