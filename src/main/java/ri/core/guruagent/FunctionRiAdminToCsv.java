/*
 * Gathers every matched RiAdmin log into one converter and sends a single CSV at the end of a
 * source run. startSourceActions resets the converter and the log list, performSourceAction feeds
 * each log object in, and finishSourceActions sends the CSV and tags the logs.
 */
package ri.core.guruagent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ri.core.cff.CffReader;
import ri.core.container.KeyValMap;
import ri.core.guru.StreamAndByteArray;
import ri.core.guruagent.riadmin.RiAdminLogConverter;

/**
 * Turns the RiAdmin log objects that a source matches into one CSV of test exec events, sorted by
 * time, named after the first log object.
 */
public class FunctionRiAdminToCsv extends FunctionCopy {
	@Override
	public String getFunctionTitle() { return "Guru Agent: RiAdmin Log To CSV"; }

	@Override
	protected Source_ sourceFactory(CffReader din) throws IOException {return new Source_RiAdminToCsv(this, din);}

	static class Source_RiAdminToCsv extends Source_ {
		private RiAdminLogConverter _converter = null;
		private ArrayList<KeyValMap> _logs = new ArrayList<KeyValMap>();

		Source_RiAdminToCsv(GuruAgentFunction parent, CffReader din) throws IOException {
			super(parent, din);
			setDestChangeFileExt("csv");
		}

		@Override
		protected void startSourceActions() {
			// A fresh converter per run keeps events from earlier runs out of the CSV.
			_converter = new RiAdminLogConverter(getGuru());
			_logs.clear();
		}

		@Override
		protected void performSourceAction(KeyValMap kvm) {
			try {
				_converter.compileDataFor(kvm);
				_logs.add(kvm);
			} catch (RuntimeException e) {
				log(1, getSourceDescription() + ": Unable to read log [" + kvm.toStringAbbrev() + "]: " + e);
			}
		}

		@Override
		protected void finishSourceActions() {
			if (_logs.isEmpty()) return;
			byte[] csv = _converter.toCsv().getBytes(StandardCharsets.UTF_8);
			// The CSV is sent with the first log's keys, and the logs are tagged only when sending
			// reports success.
			if (sendOutTheData(csv, null, _logs.get(0)))
				for (KeyValMap kvm : _logs) tagSourceFilesAsSuccessfullyCopied(kvm);
		}

		@Override
		protected StreamAndByteArray getSourceStreamData() { return null; }

		@Override
		protected String getSourceDescription() { return "RiAdminToCsv"; }

		@Override
		protected void addInNeededKeys(List<String> keys) { }
	}
}
