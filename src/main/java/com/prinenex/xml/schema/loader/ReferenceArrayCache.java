/*
 * Caches values under arrays of keys that are held only weakly, matching each key by identity and
 * in order. get scans entries in insertion order and returns the first match. On the way it
 * removes entries it finds invalid, meaning one whose key has been collected or whose value is
 * null. add appends without checking for duplicates, and both methods lock the entry list.
 */
package com.prinenex.xml.schema.loader;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.ListIterator;

public class ReferenceArrayCache {

    private static class Entry {

        Entry(Object[] keys, Object value) {

            keyRefs = new WeakReference[keys.length] ;

            for (int i = 0 ; i < keys.length ; i++)
                keyRefs[i] = new WeakReference(keys[i]) ;

            this.value = value ;
        }

        Object get(Object[] keys) {

            boolean found = true ;

            if (keys.length != keyRefs.length) found = false ;

            for (int i = 0 ; i < keyRefs.length ; i++) {
                Object ref = keyRefs[i].get() ;

                // Keys are compared with ==, so an equal but distinct key object does not match.
                if (i >= keys.length || ref != keys[i])
                    found = false ;

                // A collected key makes the entry invalid whether or not it matched, so get drops
                // it.
                if (ref == null) {
                    isInvalid = true ;
                    return null ;
                }
            }

            Object val = value ;

            if (val == null)
                isInvalid = true ;

            return found ? val : null ;
        }

        boolean isInvalid() {

            return isInvalid ;
        }

        private WeakReference[] keyRefs ;
        private Object value ;
        private boolean isInvalid ;
    }

    public void add(Object[] keys, Object value) {

        Entry newEntry = new Entry(keys, value) ;

        synchronized (entries) {
            entries.add(newEntry) ;
        }
    }

    public Object get(Object[] keys) {

        synchronized (entries) {
            ListIterator i = entries.listIterator(0) ;

            while (i.hasNext()) {
                Entry entry = (Entry) i.next() ;
                Object val = entry.get(keys) ;

                // A null value counts as a miss, so a value of null can never be retrieved.
                if (val != null)
                    return val ;

                if (entry.isInvalid())
                    i.remove() ;
            }

            return null ;
        }
    }

    private LinkedList entries = new LinkedList() ;
}
