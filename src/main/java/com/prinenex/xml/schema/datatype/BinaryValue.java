/*
 * Wraps a byte array as a value whose equality and hash code follow the array contents rather than
 * its identity, so arrays with equal bytes compare equal and work as map keys.
 */
package com.prinenex.xml.schema.datatype;

import java.util.Arrays;

public class BinaryValue {

        private byte[]          value;

        public BinaryValue(byte[] value) {
                this.value = value;
        }

        public byte[] getValue() {
                return value;
        }

        public boolean equals(Object object) {
                if (!(object instanceof BinaryValue)) {
                        return false;
                }
                return Arrays.equals(value,((BinaryValue)object).value);
        }

        public int hashCode() {
                return Arrays.hashCode(value);
        }
}
