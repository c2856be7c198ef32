/*
 * Checks that RiString parses the header of a tagged string into tag, font style, colour and
 * indent, and that getString leaves the header out. toJson gives these values along with a header
 * field. Prefixed to the text again, that header parses back to the same values.
 */
package ri.core.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import javax.swing.JLabel;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class RiStringTest
{
  @Test
  void parsesTaggedStringAndGivesJson()
  {
    RiString rs = new RiString("%12:19:2 Hello, world");
    assertEquals(12, rs.getTag());
    assertEquals(1, rs.getFontStyle());
    assertEquals(3, rs.getColorVal());
    assertEquals("Hello, world", rs.getString());
    // toString puts as many spaces before the text as the indent, two here.
    assertEquals("  Hello, world", rs.toString());

    JSONObject json = (JSONObject)rs.toJson();
    assertEquals("Hello, world", json.get("text"));
    assertEquals(12, json.get("tag"));
    assertEquals(3, json.get("color"));
    assertEquals(2, json.get("indent"));
    assertEquals(1, json.get("font"));
    String header = (String)json.get("header");
    assertNotNull(header);

    // the header written in the 0x01 form reads back to the same attributes
    RiString back = new RiString(header + "Hello, world");
    assertEquals(12, back.getTag());
    assertEquals(3, back.getColorVal());
    assertEquals(2, back.getIndentVal());
    assertEquals(1, back.getFontStyle());
    assertEquals("Hello, world", back.getString());

    JLabel label = new JLabel();
    rs.setColorFor(label);
    assertEquals(Color.RED, label.getForeground());
    // Plain text without a header gets no header key in its JSON.
    assertFalse(((JSONObject)new RiString("plain").toJson()).containsKey("header"));
  }
}
