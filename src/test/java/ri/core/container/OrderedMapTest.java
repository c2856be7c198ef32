/*
 * Checks OrderedMap insertion order, null keys and case-insensitive lookup, and whether duplicate
 * keys are replaced or kept.
 */
package ri.core.container;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OrderedMapTest
{
    @Test
    void keepsInsertionOrderNullKeysAndReplacesDuplicatesInPlace()
    {
        OrderedMap o = new OrderedMap();
        o.put("Cherry", "ok");
        o.put("Apple", "good");
        // A null key prints as its value alone.
        o.put(null, "gotNuthin");
        // Replacing a value keeps Apple at index 1 instead of moving it to the end.
        o.put("Apple", "ok");
        o.add("x=1=2");
        assertEquals("Cherry=ok,Apple=ok,gotNuthin,x=1=2", o.toString());
        assertEquals(1, o.getIndexFor("Apple"));
        assertEquals("gotNuthin", o.get(null));
        assertTrue(o.containsKey(null));
        assertEquals(2, o.getIndexForIgnoreCase(null));
        assertEquals(0, o.getIndexForIgnoreCase("CHERRY"));

        o.remove(null);
        assertFalse(o.containsKey(null));
        assertEquals("Cherry=ok,Apple=ok,x=1=2", o.toString());
    }

    @Test
    void allowsDuplicateKeysWhenAsked()
    {
        // With true, duplicates stay: get returns the first, get(1, key) returns the second, and
        // keySet counts each key once.
        OrderedMap o = new OrderedMap(true);
        o.put("Apple", "good");
        o.put("Apple", "ok");
        o.put("Banana", "good");
        assertEquals("Apple=good,Apple=ok,Banana=good", o.toString());
        assertEquals("good", o.get("Apple"));
        assertEquals("ok", o.get(1, "Apple"));
        assertEquals(2, o.keySet().size());

        // Only the first Apple is removed.
        o.remove("Apple");
        assertEquals("Apple=ok,Banana=good", o.toString());

        OrderedMap single = new OrderedMap();
        // When copied into a map without duplicates, the later Apple=again replaces the value in
        // place.
        single.putAll(o);
        single.putAll(new OrderedMap(true, "Apple=again"));
        assertEquals("Apple=again,Banana=good", single.toString());
    }
}
