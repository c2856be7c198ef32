package ri.core.guruagent;

import java.io.IOException;

import ri.core.cff.CffReader;
import ri.core.guruagent.dbcopy.Source_RitdbCopy;

/**
 * Keeps FunctionCopy's reading, run and close steps and changes only the kind of source created.
 */
public class FunctionRitdbCopy extends FunctionCopy {
	/** Get the name of this function, suitable to display in a panel - make this
	* as descriptive as you like. */
	@Override
	public String getFunctionTitle() { return "Guru Agent: RITdb Assemble and Copy Function"; }

	/** Override of FunctionCopy's factory, so that we get the RITdb source instead. */
	@Override
	protected Source_ sourceFactory(CffReader din) throws IOException {return new Source_RitdbCopy(this, din);}
}
