/*
 * Pools byte arrays of one length: getBuffer pops a released array if any, otherwise allocates
 * buflen bytes.
 */
package com.prinenex.performance;

import java.util.Stack;

public class ReusableBuffers extends Stack {

	private int buflen = 0;
	
	public ReusableBuffers(int len) {
		buflen = len;
	}
		
	public byte[] getBuffer() {
		synchronized(this) { 
			if(!empty()) return (byte[])pop(); 
		}
		return new byte[buflen];
	}

	public void releaseBuffer(byte[] buf) {
		push(buf);
	}
	
}
