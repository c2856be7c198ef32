/*
 * Writes a CFF text with an item that has attributes, a line of fields, an INFO item and a
 * checksum. It then reads the text back in the same order and checks each part.
 */
package ri.core.cff;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import ri.core.container.KeyValMap;

class CffWriterReaderTest {

	@Test
	void writtenFileReadsBackWithItemsInfoAndZeroChecksum() throws Exception {
		StringWriter sw = new StringWriter();
		CffWriter out = new CffWriter(sw);
		out.writeFirstLine((String) null);
		out.putItem("TESTER", new KeyValMap("NAME=T1,SITE=2", false));
		out.putLine(new String[] { "a", "", "c" });
		out.putItem("INFO");
		out.putLine("TITLE=My Plan");
		out.putLine("COUNT=3");
		out.writeTheChecksum();
		out.close();

		CffReader in = new CffReader(new StringReader(sw.toString()));
		CffItemHeader hdr = in.getNextItemAndAttributes();
		assertEquals("TESTER", hdr.getName());
		assertEquals("2", hdr.getAttributes().getValFor("SITE"));
		// The empty middle field survives the round trip.
		assertArrayEquals(new String[] { "a", "", "c" }, in.getNextLine());

		assertEquals("INFO", in.getNextItem());
		RiInfo info = new RiInfo(in);
		assertEquals("My Plan", info.getTitle());
		// The key was written as COUNT, so this lookup ignores case.
		assertEquals(3, info.getAsInt("count", 0));

		assertEquals("CHECKSUM", in.getNextItem());
		while(in.readLine() != null) {
		}
		// Once the text is read to the end, the running checksum is a multiple of 256.
		assertEquals(0, in.getChecksum() % 256);
	}
}
