/*
 * Buffers bytes in a circular array that works as a pipe. Subclasses implement fetchData, which
 * pushes bytes in through the DataOutput write methods, and callers pull them back out through the
 * InputStream read methods. nextbyte is the read index and lastbyte the write index; when a read
 * catches up with the writer, both are reset to zero. Reads keep calling fetchData until enough
 * bytes are buffered or it returns a negative value, which sets streamcomplete. The array is taken
 * from a shared ReusableBuffers pool, is replaced by a larger one when writes run short of space,
 * and the current array is passed to releaseBuffer on close.
 */
package com.fentelor.resource;

import com.prinenex.performance.ReusableBuffers;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

abstract class PollingInputStream extends InputStream implements DataOutput {
    public static final int INITIAL_CAPACITY = 2048;
    /**
     * Pool shared by every instance; each constructor takes one array from it.
     */
    private static ReusableBuffers rbufs = new ReusableBuffers(INITIAL_CAPACITY);
    byte [] buffer;
    /**
     * Read index into buffer; lastbyte is the index one past the last written byte, and both wrap
     * at buffer.length.
     */
    int nextbyte = 0;
    int lastbyte = 0;
    /**
     * Set once fetchData returns a negative value, after which reads stop asking for more data.
     */
    boolean streamcomplete = false;

    public PollingInputStream() {
	buffer = rbufs.getBuffer();
    }

    // No-op I/O tracing hook
    private void trace(boolean read, long bytes) {
    }

    /**
     * Counts buffered bytes across the wrap: with a 2048-byte array, nextbyte 2000 and lastbyte
     * 48, it returns 2048 - 2000 + 48 = 96. Once the buffer is drained and the stream is complete
     * it returns -1, which the read methods take as end of data.
     */
    synchronized public int available() {
	if (lastbyte == nextbyte && streamcomplete)
	    // Indicate no more
	    return -1;
	else
	    return 
		lastbyte >= nextbyte ? 
		lastbyte - nextbyte : 
		buffer.length - nextbyte + lastbyte;
    }

    public void close() throws IOException {
	rbufs.releaseBuffer(buffer);
	super.close();
    }

    /**
     * While fewer than n bytes are buffered, it counts the buffered bytes as skipped, empties the
     * buffer and fetches more. If n has gone below zero or the stream ended short, it returns the
     * amount discarded when complete and -1 otherwise; otherwise it advances nextbyte by the
     * remainder, modulo the array length, and returns the full request.
     */
    synchronized public long skip(long n) throws IOException {
	long ret = n;
	// Fetch data into the pipe is possible
	while (
	    available() < n &&
	    !streamcomplete) {

	    n -= available();
	    nextbyte = 0;
	    lastbyte = 0;

	    if (fetchData() < 0)
		streamcomplete = true;
	}
	    
	if (n < 0 || (streamcomplete && available() < n)) {
	    trace(true, ret - n);

	    if (streamcomplete)
		// The stream is complete and we can't get rid of that much
		return ret - n;
	    else
		return -1;
	} else {
	    nextbyte = (int)((nextbyte + n) % buffer.length);
	    trace(true, n);
        }
	return ret;
    }

    /**
     * Marking is not supported, so mark and reset do nothing, consistent with markSupported
     * returning false.
     */
    synchronized public void mark(int readlimit) {}

    synchronized public void reset() throws IOException {}

    public boolean markSupported() {
	return false;
    }

    /**
     * Calls fetchData until at least one byte is buffered; if the stream is complete first, it
     * returns -1.
     */
    synchronized public int read() throws IOException {
        while (available() <= 0) {
	    if (streamcomplete)
		return -1;

	    if (fetchData() < 0)
		streamcomplete = true;
	    
        }

        // The mask yields 0..255, so a 0xFF data byte is not mistaken for the -1 end marker.
        int ret = buffer[nextbyte++] & 0xFF;
	if (nextbyte == buffer.length)
	    nextbyte = 0;

	// Reader has caught up with the writer, so the buffer is empty; resetting both indices to 0
	// lets the next write start contiguously at index 0.
	if (nextbyte == lastbyte) {
	    nextbyte = 0;
	    lastbyte = 0;
	}
	trace(true, 1);
        return ret;
    }

    synchronized public int read(byte [] retb)
	throws IOException {
	return read(retb, 0, retb.length);
    }

    /**
     * Fetches until len bytes are buffered or the stream ends, then copies at most that many, so
     * fewer than len come back only at end of stream.
     */
    synchronized public int read(byte [] retb, int offset, int len)
	throws IOException {
        while (
	    available() < len &&
	    !streamcomplete) {
	    if (fetchData() < 0)
		streamcomplete = true;
	}

	int avail = available();
	if (avail <= 0)
	    return -1;

	int copy = len;
	if (avail < len)
	    copy = avail;

	// rem is the contiguous run up to the array end. With length 2048, nextbyte 2040 and copy 20,
	// the 8 tail bytes are copied first and 12 more from index 0, leaving nextbyte at 12.
	int rem = buffer.length - nextbyte;
	if (rem > copy) {
	    System.arraycopy(buffer, nextbyte, retb, offset, copy);
	    nextbyte += copy;
	} else {
	    int nnxtb = copy - rem;
	    System.arraycopy(buffer, nextbyte, retb, offset, rem);
	    System.arraycopy(buffer, 0, retb, offset + rem, nnxtb);
	    nextbyte = nnxtb;
	}

	if (nextbyte == lastbyte) {
	    nextbyte = 0;
	    lastbyte = 0;
	}
	trace(true, copy);
	return copy;
    }

    /**
     * Subclasses add data here by calling the write methods; a negative return marks the stream
     * complete.
     */
    abstract int fetchData() throws IOException;

    /**
     * Makes room by copying the unread bytes, unwrapped, to the start of a new array of twice the
     * length or length + bytes + 1, whichever is larger; 2048 becomes 4096. The strict > tests
     * keep at least one slot free, so a full buffer does not look like an empty one with equal
     * indices. Returns true only when it reallocated.
     */
    synchronized private boolean ensureCapacity(int bytes) {
        if (lastbyte >= nextbyte && buffer.length - lastbyte > bytes)
	    return false;

        if (buffer.length - available() > bytes)
	    return false;

        byte [] newbuffer = new byte[Math.max(buffer.length * 2, buffer.length + bytes + 1)];
	if (lastbyte >= nextbyte) {
	    int nstb = lastbyte - nextbyte;
	    System.arraycopy(buffer, nextbyte, newbuffer, 0, nstb);
	    lastbyte = nstb;
	    nextbyte = 0;
	    buffer = newbuffer;
	    trace(false, 0);
	    return true;
	} else {
	    // Rejoin 
	    int rem = buffer.length - nextbyte;
	    System.arraycopy(buffer, nextbyte, newbuffer, 0, rem);
	    System.arraycopy(buffer, 0, newbuffer, rem, lastbyte);
	    lastbyte += rem;
	    nextbyte = 0;
	    buffer = newbuffer;
	    trace(false, 0);
	    return true;
	}
    }

    /**
     * Space is ensured first. If the data is unwrapped but the tail is too short, the first rem
     * bytes fill up to the array end and the rest go to index 0. If the data is already wrapped,
     * the free gap runs from lastbyte to nextbyte, so one copy is enough.
     */
    synchronized private void addBytes(byte [] b, int off, int len) {
        ensureCapacity(len);
	if (lastbyte >= nextbyte) {
	    if (buffer.length - lastbyte > len) {
	        System.arraycopy(b, off, buffer, lastbyte, len);
		lastbyte += len;
	    } else {
	        // Middle chunk has to be here
	        int rem = buffer.length - lastbyte;
	        System.arraycopy(b, off, buffer, lastbyte, rem);
		lastbyte = len - rem;
		
                System.arraycopy(
		    b,
		    off + rem,
		    buffer,
		    0,
		    lastbyte);	       
	    }

        } else {
	    System.arraycopy(b, off, buffer, lastbyte, len);
	    lastbyte += len;
        }
	
	// Wraps the write index so it never equals buffer.length.
	if (lastbyte == buffer.length)
	    lastbyte = 0;

	trace(false, len);
    }

    synchronized public void write(int b)
      throws IOException {
        ensureCapacity(1);
	buffer[lastbyte++] = (byte)(b & 0xFF);
	if (lastbyte == buffer.length)
	    lastbyte = 0;

	trace(false, 1);
    }

    synchronized public void write(byte [] b)
      throws IOException {
        addBytes(b, 0, b.length);
    }

    synchronized public void write(byte [] b, int off, int len)
      throws IOException {
	addBytes(b, off, len);
    }
    
    synchronized public void writeBoolean(boolean v)
      throws IOException {
        write(v? 1 : 0);
    }

    synchronized public void writeByte(int v)
      throws IOException {
        write(v);
    }

    /**
     * Scratch array that writeInt and writeLong fill with big-endian bytes before a single write;
     * those callers are synchronized.
     */
    private byte[] numbytes = new byte[8];

    synchronized public void writeShort(int v)
      throws IOException {
        write((v >>> 8) & 0xFF);
        write((v >>> 0) & 0xFF);
    }

    synchronized public void writeChar(int v)
      throws IOException {
        writeShort(v);
    }

    /**
     * Most significant byte first, as DataInput expects: 0x01020304 is written as 01 02 03 04.
     */
    synchronized public void writeInt(int v)
      throws IOException {
        numbytes[0] = (byte)((v >>> 24) & 0xFF);
        numbytes[1] = (byte)((v >>> 16) & 0xFF);
        numbytes[2] = (byte)((v >>>  8) & 0xFF);
        numbytes[3] = (byte)((v >>>  0) & 0xFF);
        write(numbytes, 0, 4);
    }

    synchronized public void writeLong(long v)
      throws IOException {
        numbytes[0] = (byte)((v >>> 56) & 0xFF);
        numbytes[1] = (byte)((v >>> 48) & 0xFF);
        numbytes[2] = (byte)((v >>> 40) & 0xFF);
        numbytes[3] = (byte)((v >>> 32) & 0xFF);
        numbytes[4] = (byte)((v >>> 24) & 0xFF);
        numbytes[5] = (byte)((v >>> 16) & 0xFF);
        numbytes[6] = (byte)((v >>>  8) & 0xFF);
        numbytes[7] = (byte)((v >>>  0) & 0xFF);
        write(numbytes, 0, 8);
    }

    synchronized public void writeFloat(float v)
      throws IOException {
	int fv = Float.floatToIntBits(v);
	writeInt(fv);
    }

    synchronized public void writeDouble(double v)
      throws IOException {
	long dv = Double.doubleToLongBits(v);
	writeLong(dv);
    }

    /**
     * Only the low 8 bits of each char are kept.
     */
    synchronized public void writeBytes(String s)
      throws IOException {
	byte[] b = new byte[s.length()];
	for (int i = 0; i < b.length; i++)
	    b[i] = (byte)s.charAt(i);
	write(b);
    }

    synchronized public void writeChars(String s)
      throws IOException {
        int len = s.length();
        ensureCapacity(len + 2);
	for (int i = 0; i < len; i++) {
	    int v = s.charAt(i);
	    writeChar(v);
	}
    }

    /**
     * Writes a two-byte length followed by modified UTF-8: char 0 and 0x80-0x7FF take two bytes,
     * and anything above 0x7FF takes three. For example, "aé" gives utflen 1 + 2 = 3. A string
     * needing more than 65535 bytes is rejected before anything is written.
     */
    synchronized public void writeUTF(String str)
      throws IOException {
        int strlen = str.length();
        int utflen = 0;
        int c;

        ensureCapacity(strlen + 2);

	/* use charAt instead of copying String to char array */
        for (int i = 0; i < strlen; i++) {
	    c = str.charAt(i);
	    // Char 0 falls to the two-byte branch, so no encoded byte is zero.
	    if ((c >= 0x0001) && (c <= 0x007F)) {
		utflen++;
	    } else if (c > 0x07FF) {
		utflen += 3;
	    } else {
		utflen += 2;
	    }
        }

        if (utflen > 65535)
            throw new UTFDataFormatException();

        writeShort(utflen);
        for (int i = 0; i < strlen; i++) {
	    c = str.charAt(i);
	    if ((c >= 0x0001) && (c <= 0x007F)) {
		write(c);
	    } else if (c > 0x07FF) {
		write(0xE0 | ((c >> 12) & 0x0F));
		write(0x80 | ((c >>  6) & 0x3F));
		write(0x80 | ((c >>  0) & 0x3F));
	    } else {
		write(0xC0 | ((c >>  6) & 0x1F));
		write(0x80 | ((c >>  0) & 0x3F));
	    }
        }
    }

    /**
     * Self-test. argv[0] is the number of bytes added per fetch; a negative value picks random
     * sizes, with single bytes about one time in four. argv[1] is the number of bytes per read.
     * The producer writes a counting sequence 0..127 that restarts at 0 when the byte overflows,
     * and 100000 readFully calls check the data against that same sequence.
     */
    public static void main(String[] argv) {
	if (argv.length < 2) {
	    System.out.println("Usage: com.fentelor.resource.PollingInputStream addsz readsz");
	    System.exit(1);
	}
	
	int addsz = Integer.parseInt(argv[0]);
	int readsz = Integer.parseInt(argv[1]);

	boolean random_in = false;

	if (addsz < 0) {
	    addsz = 200;
	    random_in = true;
	}

	// Fixed copies for use by the anonymous stream below
	final boolean random = random_in;
	final int addsz_xfer = addsz;

	byte [] readdata = new byte[readsz];

	PollingInputStream pis = new PollingInputStream() {
	    byte pos = 0;
	    int addsz = addsz_xfer;
	    byte[] somedata = new byte[addsz_xfer];

	    // Always returns 1, so this stream never becomes complete.
	    int fetchData() throws IOException {
		if (random) {
		    if (Math.random() > .75) {
			addsz = 1;
		    } else {
		        addsz =
			  (int)(200.0 * Math.random());
		    }
		}

		if (addsz == 1) {
		    if (pos < 0) {
			pos = 0;
		    }

		    try {
		        write(
		           (byte)(pos++)
		        );
		    } catch (IOException ioe) {
		    }

		    return 1;
		}


		for (int i = 0; i < addsz; i++) {
		    if (pos < 0) {
			pos = 0;
		    }

		    somedata[i] = (byte)(
		         pos++
		    );
		}
	    
		try {
		    write(somedata, 0, addsz);
		} catch (IOException ioe) {}
	    
		return 1;
	    }
	};
	
	DataInput in = new DataInputStream(pis);
	byte check = 0;

	// Read back the generated sequence and report any mismatch
	for (int i = 0; i < 100000; i++) {
	    try {
		in.readFully(readdata);
	    } catch (IOException ioe) {}

	    for (int q = 0; q < readdata.length; q++) {
		byte c = readdata[q];
		// Mirrors the producer's wrap from 127 back to 0.
		if (check < 0) {
		    check = 0;
		}

		if (c != check) {
		    System.out.println("************ PROBLEM AT CYCLE "+i+" ON READLENGTH "+readsz+" "+c+"!="+check);
		}
		check++;
	    }

	}
    }
}
