/*
 * Checks KeyValMap parsing from text and from bytes, and its round trip as the attributes of a CFF
 * item.
 */
package ri.core.container;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ri.core.cff.CffItemHeader;
import ri.core.cff.CffReader;
import ri.core.cff.CffWriter;

class KeyValMapTest
{
    @Test
    void itemAttributesRoundTripThroughCff() throws Exception
    {
        // Quotes keep a comma inside a value, a value keeps any later '=', and with true the key
        // lookup ignores case.
        KeyValMap kvm = new KeyValMap("ri.sys.ObjClass=RiTesterDef,ri.sys.Title=\"a,b\",expr=x=y", true);
        assertEquals("a,b", kvm.getValFor("ri.sys.Title"));
        assertEquals("x=y", kvm.getValFor("expr"));
        assertEquals("RiTesterDef", kvm.getValFor("RI.SYS.OBJCLASS"));

        StringWriter sw = new StringWriter();
        CffWriter dout = new CffWriter(sw);
        dout.writeFirstLine();
        dout.putItem("TESTER", kvm, false);
        dout.putLine("class=Scope");
        dout.putLine("bare");
        dout.close();

        CffReader din = new CffReader(new StringReader(sw.toString()));
        CffItemHeader hdr = din.getNextItemAndAttributes();
        assertEquals("TESTER", hdr.getName());
        // The attributes read back print the same as the map that was written.
        assertEquals(kvm.toString(), hdr.getAttributes().toString());
        assertEquals("a,b", hdr.getAttributes().getValFor("ri.sys.Title"));

        // With true the key comes back upper-cased, and with false a line without '=' gives a null
        // key and the whole line as the value.
        KeyValPair kvp = din.getNextLineAsKeyValPair(true);
        assertEquals("CLASS", kvp.getKey());
        assertEquals("Scope", kvp.getVal());
        kvp = din.getNextLineAsKeyValPair(false);
        assertNull(kvp.getKey());
        assertEquals("bare", kvp.getVal());
    }

    @Test
    void parsesKeysEncodingBytes()
    {
        byte[] gs = "ri.sys.Cid=ABC\u001dri.sys.Title=caf\u00e9, one\u001dq=a=b".getBytes(StandardCharsets.ISO_8859_1);
        KeyValMap kvm = new KeyValMap(gs);
        assertEquals(3, kvm.size());
        assertEquals("caf\u00e9, one", kvm.getValFor("ri.sys.Title"));
        assertEquals("a=b", kvm.getValFor("q"));

        // CR LF and LF also separate entries, and a bare key prints with an empty value.
        kvm = new KeyValMap("k=v\r\nflag\n".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("k=v,flag=", kvm.toString());

        // In the byte form the quotes stay part of the value.
        kvm = new KeyValMap("ri.sys.Title=\"a,b\"".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("\"a,b\"", kvm.getValFor("ri.sys.Title"));
    }
}
