package ri.core.guruagent;

import java.io.IOException;

import ri.core.cff.CffReader;
import ri.core.guruagent.gzptodest.Source_GzpToDest;
import ri.core.panel.Emit;

/**
 * Reads gzp sources and destinations, then runs each source in order.
 */
public class FunctionGzpToDest extends GuruAgentFunction {
	protected SourcesList _sources = new SourcesList();

	/** Get the name of this function, suitable to display in a panel - make this
	* as descriptive as you like. */
	@Override
	public String getFunctionTitle() { return "Guru Agent: Gzp To Dest."; }

	protected Source_ sourceFactory(CffReader din) throws IOException {return new Source_GzpToDest(this, din);}

	/** Do all the sources. */
	protected @Override
	void doYourThing() {
		Source_ src;
		int cnt = _sources.getSourceCnt();
		for (int i = 0; i < cnt; ++i) {
			if (!keepGoing()) break;
			// An abort stops new sources from starting. Sources already finished are not undone.
			_sources.getSource(i).execute();
		}

		if (!keepGoing()) log(1, "***Copy Task Aborted");
		else log(2, "Finished Copying Files");

		// Close all open resources
		for (int i = 0; i < cnt; ++i) {
			// All sources are closed, even those skipped by an abort.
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
		super.cffStreamIn(din);
		while (din.ready()) {
			String itemName = din.getNextItem();
			if (null == itemName) return null;
			// Items starting with '#' are comments.
			if (itemName.startsWith("#")) continue;
			if (itemName.equalsIgnoreCase("Source")) {
				_sources.addSource(sourceFactory(din));
			} else if (itemName.equalsIgnoreCase("Dest")) {
				_sources.addDest(new Destination(din));
			} else if (itemName.equalsIgnoreCase("Checksum")) {
				verifyChecksum(din);
			} else {
				// Unknown keywords are reported and then skipped.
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
