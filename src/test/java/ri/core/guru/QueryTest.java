/*
 * Checks Query.matches on one key map for record-separator alternatives, a bare key matching any
 * value, a SCOPE term that needs no matching key, an empty value that fails, and case-sensitive
 * keys.
 */
package ri.core.guru;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import ri.core.container.KeyValMap;

class QueryTest {

	@Test
	void termsMatchWithAlternativesBareKeysAndScope() {
		KeyValMap obj = new KeyValMap("ri.sys.ObjClass=RiAutoStart_OFF,ri.sys.ObjFormat=cff,ri.sys.Title=a b", false);
		assertTrue(new Query("ri.sys.ObjClass=RiAutoStart\u001eRiAutoStart_OFF,ri.sys.ObjFormat=cff").matches(obj));
		assertFalse(new Query("ri.sys.ObjClass=RiAutoStart\u001eOther").matches(obj));
		assertTrue(new Query("ri.sys.Title,SCOPE=ALL").matches(obj));
		assertFalse(new Query("ri.sys.Cid=").matches(obj));
		assertFalse(new Query("ri.sys.objformat=cff").matches(obj));
	}
}
