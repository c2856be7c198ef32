package ri.core.guruagent;

import java.io.IOException;

import ri.core.cff.CffReader;

/**
 * Packs the Guru objects that each source matches into one .gzp and sends it to the destinations.
 */
public class FunctionGuruToGzp extends FunctionCopy {
	@Override
	public String getFunctionTitle() { return "Guru Agent: Guru To Gzp"; }

	/** The packed file keeps the first object's name but gets the .gzp extension. */
	@Override
	protected Source_ sourceFactory(CffReader din) throws IOException {
		Source_GuruToGzp src = new Source_GuruToGzp(this, din);
		src.setDestChangeFileExt("gzp");
		return src;
	}
}
