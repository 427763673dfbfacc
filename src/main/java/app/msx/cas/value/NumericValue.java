package app.msx.cas.value;

import java.util.Arrays;

/**
 * An unsigned number of a fixed size in bytes, kept as its raw chars (one byte each).
 */
public class NumericValue {

	private final char[] raw;

	/**
	 * littleEndian puts the lowest byte first, as the WAV (RIFF) header and the MSX store numbers.
	 */
	public NumericValue(int size, long value, boolean littleEndian) {
		raw = new char[size];
		for (int i = 0; i < size; i++) {
			// Byte i holds bits 8i to 8i+7. For size 4, 0x12345678 gives 78 56 34 12 little-endian
			// and 12 34 56 78 otherwise.
			raw[littleEndian ? i : size - 1 - i] = (char) ((value >> (8 * i)) & 0xFF);
		}
	}

	/**
	 * Raw little-endian chars, e.g. the four letters of a RIFF chunk id.
	 */
	public NumericValue(int size, char[] raw) {
		// A shorter raw is padded with zero chars; a longer one is cut to size.
		this.raw = Arrays.copyOf(raw, size);
	}

	public long longValue() {
		long value = 0;
		for (int i = raw.length - 1; i >= 0; i--) {
			value = (value << 8) | (raw[i] & 0xFF);
		}
		return value;
	}

	public char[] rawData() {
		return raw.clone();
	}
}
