package app.msx.cas.core.records;

import app.file.error.RomException;
import app.file.io.FileLoader;
import app.file.model.BlockKind;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the files of a .cas tape image: blocks, each behind the 8-byte CAS header at an offset
 * that is a multiple of 8; a file header block starts a record, the blocks after it are its data.
 */
public class RecordParser {

	public static final byte[] CAS_HEADER = {
			0x1F, (byte) 0xA6, (byte) 0xDE, (byte) 0xBA, (byte) 0xCC, 0x13, 0x7D, 0x74
	};

	public final File file;

	public RecordParser(File file) {
		this.file = file;
	}

	public static boolean isCasHeader(byte[] data, int offset) {
		return offset + 8 <= data.length
				&& Arrays.equals(Arrays.copyOfRange(data, offset, offset + 8), CAS_HEADER);
	}

	public List<Record> parse() throws RomException {
		return parse(FileLoader.read(file.getAbsolutePath()));
	}

	public static List<Record> parse(byte[] data) {
		List<Record> records = new ArrayList<>();
		Record record = null;
		int offset = 0;
		// Data that does not start with the CAS header yields no records.
		while (isCasHeader(data, offset)) {
			int end = offset + 8;
			// The next block starts at the next CAS header on an 8-byte boundary. Without one, the
			// block runs to the end of the data.
			while (end < data.length && !isCasHeader(data, end)) {
				end += 8;
			}
			// end may overshoot the data by up to 7 bytes, hence the min. With 35 bytes and a
			// header at 24, the block is 3 bytes.
			char[] block = new char[Math.min(end, data.length) - offset - 8];
			for (int i = 0; i < block.length; i++) {
				block[i] = (char) (data[offset + 8 + i] & 0xFF);
			}
			BlockKind kind = BlockKind.ofHeader(block);
			// A data block before any header starts its own record, with kind null and an empty
			// name.
			if (kind != null || record == null) {
				record = new Record();
				record.kind = kind;
				records.add(record);
			}
			if (kind != null) {
				record.name = new String(block, 10, 6);
			} else {
				record.blocks.add(block);
			}
			offset = end;
		}
		return records;
	}
}
