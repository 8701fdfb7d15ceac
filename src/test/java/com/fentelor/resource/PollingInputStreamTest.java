/*
 * Checks that a PollingInputStream subclass can refill itself from fetchData. Each call writes 37
 * ints with writeInt, returns their byte count 37 * 4 = 148, and returns -1 once 5000 values have
 * been written. Reading back through DataInputStream must give 0 to 4999 in order. The last batch
 * goes past 5000, since 136 calls write 5032 values, but the reader stops after 5000.
 */
package com.fentelor.resource;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import org.junit.Test;

public class PollingInputStreamTest {

    @Test
    public void readsBackWhatFetchDataWrites() throws IOException {
        PollingInputStream in = new PollingInputStream() {
            int next = 0;
            int fetchData() throws IOException {
                if (next >= 5000) {
                    return -1;
                }
                for (int i = 0; i < 37; i++) {
                    writeInt(next++);
                }
                return 37 * 4;
            }
        };
        DataInputStream data = new DataInputStream(in);
        for (int i = 0; i < 5000; i++) {
            assertEquals(i, data.readInt());
        }
    }
}
