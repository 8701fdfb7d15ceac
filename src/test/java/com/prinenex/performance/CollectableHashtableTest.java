/*
 * Checks the Hashtable-style put, get, remove, containsKey and keys of CollectableHashtable on
 * 3000 string entries.
 */
package com.prinenex.performance;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class CollectableHashtableTest {

    @Test
    public void putGetRemoveKeys() {
        CollectableHashtable table = new CollectableHashtable("test");
        String[] values = new String[3000];
        for (int i = 0; i < values.length; i++) {
            values[i] = "v" + i;
            assertNull(table.put("k" + i, values[i]));
        }
        assertEquals("v42", table.get("k42"));
        // put on an existing key returns the old value and adds no key.
        assertEquals("v42", table.put("k42", "new"));
        assertEquals("new", table.get("k42"));
        assertEquals("v7", table.remove("k7"));
        assertNull(table.get("k7"));
        assertTrue(table.containsKey("k2999"));
        Set<Object> keys = new HashSet<>(Collections.list(table.keys()));
        // 3000 keys were put, k42 was only replaced and k7 was removed, so 2999 remain.
        assertEquals(2999, keys.size());
        assertFalse(keys.contains("k7"));
    }
}
