/*
 * Creates a two-byte NumericValue from a long, passing true as the third argument.
 */
package app.numeric;

import app.msx.cas.value.NumericValue;

/**
 * 16bit (2byte) value
 */
public class Value16 extends NumericValue {
	
	public Value16(long v) {
		super(2, v, true);	
	}


}
