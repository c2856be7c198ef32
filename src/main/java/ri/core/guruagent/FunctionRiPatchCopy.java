package ri.core.guruagent;

import java.io.IOException;

import ri.core.cff.CffReader;

/**
 * Sends a summary file plus a .gzp of each RiPatch object that a source matches.
 */
public class FunctionRiPatchCopy extends FunctionCopy {
	@Override
	public String getFunctionTitle() { return "Guru Agent: RiPatch Copy"; }

	@Override
	protected Source_ sourceFactory(CffReader din) throws IOException {return new Source_RiPatchCopy(this, din);}
}
