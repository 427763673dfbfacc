package app.file.model;

import java.util.Arrays;

/**
 * The kinds of file an MSX writes to tape, each marked by ten equal bytes at the start of its
 * header block.
 */
public enum BlockKind {
	BINARY(0xD0), ASCII(0xEA), BASIC(0xD3);

	public final char marker;

	BlockKind(int marker) {
		this.marker = (char) marker;
	}

	public char[] header() {
		char[] header = new char[10];
		Arrays.fill(header, marker);
		return header;
	}

	/**
	 * The kind whose header starts the block, or null when the block is no file header.
	 */
	public static BlockKind ofHeader(char[] block) {
		for (BlockKind kind : values()) {
			// A header block needs at least 16 bytes: ten markers and a six-character name. A
			// shorter block is never a header.
			if (block.length >= 16 && Arrays.equals(Arrays.copyOf(block, 10), kind.header())) {
				return kind;
			}
		}
		return null;
	}
}
