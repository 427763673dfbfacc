/*
 * Creates four-byte NumericValue instances from a long or a char array.
 */
package app.numeric;

import app.msx.cas.value.NumericValue;

/**
 * 32bit (4byte) value
 */
public class Value32 extends NumericValue {
	
	public Value32(long v) {
		super(4, v, true);
	}

	public Value32(char[] v) {
		super(4, v);	
	}
	
	public Value16 lowByte() {
		// Keeps only the lowest 8 bits, so 0x1234 yields a Value16 holding 0x34.
		return new Value16(longValue() & 0xFF);
	}

	public String toString() {
		return new String(rawData());
	}

}
