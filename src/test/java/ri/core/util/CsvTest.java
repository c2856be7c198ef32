/*
 * Checks Csv splitting and joining: quoted fields keep their commas, empty fields survive both
 * ways, null or empty input gives no fields, and toValArray keeps the text after the first '='.
 */
package ri.core.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CsvTest
{
  @Test
  void splitAndJoinWithQuotesAndEmptyFields()
  {
    String[] sa = Csv.toArray("a,\"b,c\",,d,");
    assertArrayEquals(new String[] {"a", "b,c", "", "d", ""}, sa);
    assertEquals("a,\"b,c\",,d,", Csv.toCsv(sa));

    assertEquals(0, Csv.toArray(null).length);
    assertEquals(0, Csv.toArray("").length);
    assertArrayEquals(new String[] {"", ""}, Csv.toArray(","));
    assertArrayEquals(new String[] {"1", "x=y"}, Csv.toValArray("a=1,k=x=y"));
  }

  @Test
  void oneNullFieldIsAnEmptyField()
  {
    assertEquals("", Csv.toCsv(new String[] {null}));
  }
}
