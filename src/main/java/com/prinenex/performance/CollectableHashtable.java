package com.prinenex.performance;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import java.lang.ref.SoftReference;

/**
 * A Hashtable containing weak references to values. This modified version of Hashtable
 * can collect its values if they are not referenced anywhere else.
 * The keys are always reference in this Collectable Hashtable. Without the
 * keys there wouldn't be refs and won't be to any values because getting/putting
 * involves hashing the keys if any digging is to be done.  It cannot be done using enumeration
 * because fundamentally far too slow.
 */
public
class CollectableHashtable {

	/**
	* The maximum ratio of (stored elements)/(total elements) in the hashtable.
	*/
	public static final float load_factor = 0.75f;
	
	static final int KEY = 0;
	static final int VALUE = 1;
	
	/**
	 * The default initial capacity for the hash table.
	 */
	public static final int initial_capacity = 2003;
	
	/**
	 *The name of this object
	 */
	public static String tablename = "UNKNOWN";


	
	/**
	* Internal representation of this Hashtable instance.
	* The keys and values are shared in the same list.
	*/
	private int size;
	private RefList table[];
	private int threshold, clean_threshold;

	/**
	 * This subclass of SoftReference stores the value.
	 */
	static class RefValue extends SoftReference {
		private final CollectableHashtable outer;

		RefValue(CollectableHashtable outer,Object value) {
			super(value);
			this.outer=outer;
		}

		public Object reconstitute() {
			// there are times when the value gets GC'd
			return null;
		}
	}

	/**
	 * A singly linked list entry holding a key and a reference to its value.
	 */
	class RefList {
		RefList next;
		Object key;
		int hash;
		SoftReference reference;

		RefList(Object key, Object value, int hash) {
			this.key = key;
			this.hash = hash;
			this.reference = new RefValue(CollectableHashtable.this,value);
		}
		
		Object check() {
			return reference.get();
		}
	}

	/**
	 *  A small global
	 *  inner class for implementing Enumeration methods.
	 *  As well this removes stale refs from the table.
	 */
	class Enumerator implements Enumeration {
		int pos = 0;
		int sz = 0;
		RefList refs[];
		int type; // KEY or VALUE

		Enumerator(int what) {
			type = what;

			synchronized(CollectableHashtable.this) {

				// Allocate as big as the CollectableHashtable
				refs = new RefList[size];
				for(int i=0;i<table.length;i++) {
					RefList l = table[i];
					while(l!=null && l.check()==null) {
						l = l.next;
						table[i] = l;
						size--;
					}
					while(l!=null) {
						refs[pos++] = l;

						while(l.next!=null && l.next.check()==null) {
							l.next = l.next.next;
							size--;
						}

						l = l.next;
					} 
				}
			}
			sz = pos;
			pos = 0;
		}

		public boolean hasMoreElements() {
			return pos<sz;
		}

		public Object nextElement()
			throws NoSuchElementException
		{
			if(pos>=sz) throw new NoSuchElementException();
			RefList l = null;
			Object found = null;
			while(pos<sz && (found=(l=refs[pos++]).check())==null);
			if(found==null) throw new NoSuchElementException("Remainder of Enumeration has been Garbage Collected");
			return type==KEY? l.key: l.reference.get();
		}
	}


	/**
	 * Constructs a new, empty hashtable with a default capacity and load
	 * factor, which is <code>2003</code> and <code>0.75</code> respectively.
	 */
	public CollectableHashtable(String name) {
		tablename=name;
		size=0;
		table = new RefList[initial_capacity];
		threshold = (int)(initial_capacity * load_factor);
		clean_threshold = (int)(threshold * 0.75f);
	}

	/**
	 * Returns the number of keys in this CollectableHashtable.
	 *
	 * @return  the number of keys in this CollectableHashtable.
	 */
	public int size() {
		return size;
	}

	/**
	 * Tests if this CollectableHashtable maps no keys to value. The general contract
	 * for the <tt>isEmpty</tt> method is that the result is true if and
	 * only if this map contains no mapping to a key.
	 *
	 * @return  <code>true</code> if this map maps no keys to values;
	 *		   <code>false</code> otherwise.
	 */
	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Returns an enumeration of the keys in this CollectableHashtable.
	 *
	 * @return  an enumeration of the keys in this CollectableHashtable.
	 * @see     Enumeration
	 * @see     #elements()
	 */
	public synchronized Enumeration keys() {
		return new Enumerator(KEY);
	}

	/**
	 * Returns an enumeration of the values in this CollectableHashtable.
	 * Use the Enumeration methods on the returned object to fetch the elements
	 * sequentially.
	 *
	 * @return  an enumeration of the values in this CollectableHashtable.
	 * @see java.util.Enumeration   
	 * @see #keys()
	 */
	public synchronized Enumeration elements() {
		return new Enumerator(VALUE);
	}

	/**
	 * Tests if some key maps into the specified value in this CollectableHashtable.
	 * This operation is more expensive than the <code>containsKey</code>
	 * method.
	 *
	 * @param      value   a value to search for.
	 * @return     <code>true</code> if and only if some key maps to the
	 *			 <code>value</code> argument in this CollectableHashtable as 
	 *			 determined by the <tt>equals</tt> method;
	 *                       <code>false</code> otherwise.
	 * @exception  NullPointerException  if the value is <code>null</code>.
	 * @see        #containsKey(Object)
	 */
	public synchronized boolean contains(Object value) {
		if (value==null) {
			throw new NullPointerException();
		}

		try {
			for (Enumeration e=elements();e.hasMoreElements(); ) {
				if (value.equals(e.nextElement()))
					return true;
			}
		} catch (NoSuchElementException ex) {
			// the remaining values have been garbage collected
		}
		return false;
	}

	/**
	 * Tests if the specified object is a key in this CollectableHashtable.
	 *
	 * @param   key   possible key.
	 * @return  <code>true</code> if and only if the specified object 
	 *		  is a key in this CollectableHashtable, as determined by the
	 *		  <tt>equals</tt> method; <code>false</code> otherwise.
	 * @see     #contains(Object)
	 */
	public synchronized boolean containsKey(Object key) {
		return get(key)!=null;
	}

	/**
	 * Maps the specified <code>key</code> to the specified 
	 * <code>value</code> in this CollectableHashtable. Neither the key nor the 
	 * value can be <code>null</code>. <p>
	 *
	 * The value can be retrieved by calling the <code>get</code> method 
	 * with a key that is equal to the original key.
	 *
	 * @param      key     the CollectableHashtable key.
	 * @param      value   the value.
	 * @return     the previous value of the specified key in this CollectableHashtable, 
	 *	     or <code>null</code> if it did not have one.
	 * @exception  NullPointerException  if the key or value is
	 *               <code>null</code>.
	 * @see     Object#equals(Object)
	 * @see     #get(Object)
	 */
	public synchronized Object put(Object key,Object value) {
		if(value==null) throw new NullPointerException();
		Object ret = null;
		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % table.length;

		RefList l = table[index];
		RefList prev = null;

		// the list may begin with Refs without values
		while(l!=null && l.check()==null) {
			l = l.next;
			table[index] = l;
			size--;
		}

		// check the key
		while(l!=null) {
			if(l.key.equals(key)) {
				if(prev==null)
					table[index] = l.next;
				else
					prev.next = l.next;

				ret = l.reference.get();
				size--;
				break;
			}
			while(l.next!=null && l.next.check()==null) {
				l.next = l.next.next;
				size--;
			}

			// if we found the right key it will break
			prev = l;
			l = l.next;
		}

		// add the value to the front of the hash
		l = new RefList(key,value,hash);
		l.next = table[index];
		table[index] = l;

		// grow the table as needed
		if(++size>threshold) {
			cleanupToThreshold();
			if(size>threshold)
				rehash();
		}
		return ret;
	}

	/**
	 * Removes the key (and its corresponding value) from this 
	 * hashtable. This method does nothing if the key is not in the hashtable.
	 *
	 * @param   key   the key that needs to be removed.
	 * @return  the value to which the key had been mapped in this CollectableHashtable,
	 *          or <code>null</code> if the key did not have a mapping.
	 */
	public synchronized Object remove(Object key) {
		if(key==null) throw new NullPointerException();
		Object ret = null;
		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % table.length;

		RefList l = table[index];
		RefList prev = null;
		if(l==null) return null;

		// the list may begin with Refs that have no values
		// and while we're here - why not?
		while(l!=null && l.check()==null) {
			l = l.next;
			table[index] = l;
			size--;
		}

		while(l!=null) {
			if(l.key.equals(key)) {
				if(prev==null)
					table[index] = l.next;
				else
					prev.next = l.next;
				size--;
				return l.reference.get();
			}
			while(l.next!=null && l.next.check()==null) {
				l.next = l.next.next;
				size--;
			}
			prev = l;
			l = l.next;
		}
		return null;
	}


	/**
	 * Returns the value to which the specified key is mapped in this hash table.
	 *
	 * @param   key   a key in the hash table.
	 * @return  the value to which the key is mapped in this hash table;
	 *          <code>null</code> if the key is not mapped to any value in
	 *          this hash table.
	 * @see     #put(Object, Object)
	 */
	public synchronized Object get(Object key) {
		int hash = key.hashCode();
		int index = (hash & 0x7FFFFFFF) % table.length;
		RefList l = table[index];
		if(l==null) return null;

		// the list may begin with Refs that have no values
		// and while we're here - why not?
		while(l!=null && l.check()==null) {
			l = l.next;
			table[index] = l;
			size--;
		}

		while(l!=null) {
			if(l.key.equals(key)) 
				return l.reference.get();
			while(l.next!=null && l.next.check()==null) {
				l.next = l.next.next;
				size--;
			}
			l = l.next;
		}
		return null;
	}

	/**
	 * Removes all mappings from this hashtable. 
	 *
	 */
	public synchronized void clear() {
		size = 0;
		table = new RefList[initial_capacity];
		threshold = (int)(initial_capacity * load_factor);
		clean_threshold = (int)(threshold * 0.75f);
	}

	/**
	 * Rehashes the contents of the hashtable into a hashtable with a 
	 * larger capacity. This method is called automatically when the 
	 * number of keys in the hashtable exceeds the threshold.
	 */
	protected void rehash() {
		int oldCapacity = table.length;
		RefList oldMap[] = table;

		int newCapacity = oldCapacity * 2 + 1;
		RefList newMap[] = new RefList[newCapacity];

		threshold = (int)(newCapacity * load_factor);
		clean_threshold = (int)(threshold * 0.75f);
		table = newMap;


		int counter = oldCapacity;
		while(counter-->0) {
			RefList old = oldMap[counter];
			while(old!=null) {
				if(old.check()!=null) {
					int index = (old.hash & 0x7fffffff) % newCapacity;
					RefList newl = old;
					old = old.next;
					newl.next = newMap[index];
					newMap[index] = newl;
				} else {
					old = old.next;
					size--;
				}
			}
		}
	}

	private int lastpos = 0;
	/**
	 * Fish out stale refs until the size drops to clean_threshold, resuming
	 * where the previous cleanup stopped.
	 */
	private synchronized void cleanupToThreshold() {
		// clean [lastpos,table.length)
		int i;
		for(i=lastpos;i<table.length && size>clean_threshold;i++) {
			RefList l = table[i];
			while(l!=null && l.check()==null) {
				l = l.next;
				table[i] = l;
				size--;
			}
			while(l!=null) {
				while(l.next!=null && l.next.check()==null) {
					l.next = l.next.next;
					size--;
				}
				l = l.next;
			}
		}

		// cleaned enough - resume from here next time
		if(size<clean_threshold) {
			lastpos = i;
			return;
		}

		// clean [0,lastpos)
		for(i=0;i<lastpos && size>clean_threshold;i++) {
			RefList l = table[i];
			while(l!=null && l.check()==null) {
				l = l.next;
				table[i] = l;
				size--;
			}
			while(l!=null) {
				while(l.next!=null && l.next.check()==null) {
					l.next = l.next.next;
					size--;
				}
				l = l.next;
			}
		}
		
		lastpos = i;
	}



}
