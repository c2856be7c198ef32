/*
 * Checks TimeConv's duration strings, which move from mSec to sec, min and hr as the milliseconds
 * grow, and its formatting and parsing of values with engineering prefixes.
 */
package ri.core.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TimeConvTest
{
  @Test
  void formatsTimesAndUnits()
  {
    assertEquals("999 mSec", TimeConv.getTimeStringFor(999));
    assertEquals("1.005 sec", TimeConv.getTimeStringFor(1005));
    // 61234 ms is 1 minute and 1.234 seconds, written as 1:1.234 min.
    assertEquals("1:1.234 min", TimeConv.getTimeStringFor(61234));
    assertEquals("1:2:3.004 hr", TimeConv.getTimeStringFor(3723004));

    assertEquals("4.7u", TimeConv.getValueAsString(4.7e-6, null));
    assertEquals("2.5GHz", TimeConv.getValueAsString(2.5e9, "Hz"));
    assertEquals(4700.0, TimeConv.toDoubleWithUnits("4.7 k"), 1e-9);
    // ".1" with the prefix u is 0.1 × 1e-6.
    assertEquals(1.0e-7, TimeConv.toDouble(".1", "u"), 1e-20);
  }

  @Test
  void attoIsTenToTheMinusEighteen()
  {
    assertEquals(4.7e-18, TimeConv.toDoubleWithUnits("4.7a"), 1e-30);
  }
}
