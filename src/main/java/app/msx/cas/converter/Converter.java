package app.msx.cas.converter;

import app.file.error.RomException;
import app.file.io.FileLoader;
import app.file.model.BlockKind;
import app.file.writer.BaseWriter;
import app.file.writer.PlainRom;
import app.file.writer.RecordWriter;
import app.msx.cas.converter.options.LoaderOptions;
import app.msx.cas.core.records.Record;
import app.msx.cas.core.records.RecordParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Turns an MSX file, or records picked from a tape, into tape audio. The kind of a file is found
 * from its content: a .cas tape, tokenized BASIC (0xFF), binary (0xFE), a ROM ("AB"), else text.
 */
public class Converter {

	public final LoaderOptions options;
	public boolean strict;

	public Converter(LoaderOptions options) {
		this.options = options;
	}

	/**
	 * Strict ROMs restart the machine and boot from RAM as a cartridge would (reset_rom).
	 */
	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	public BaseWriter convertFile(String path) throws RomException {
		byte[] data = FileLoader.read(path);
		// A .cas image is recognised by its leading CAS header and replayed record by record.
		if (RecordParser.isCasHeader(data, 0)) {
			return convertRecords(RecordParser.parse(data));
		}
		// A ROM header at 0x4000 also counts, for full dumps whose first 16 KB lacks one.
		if (isRom(data, 0) || isRom(data, 0x4000)) {
			return PlainRom.open(path, options).setCompact(strict);
		}
		// A binary needs its 0xFE marker plus start, end and exec addresses: 1 + 6 = 7 bytes.
		if (data.length == 0 || (data[0] & 0xFF) == 0xFE && data.length < 7) {
			throw RomException.of("file_too_small");
		}
		Record record = new Record();
		record.name = new String(BaseWriter.nameOf(path));
		if ((data[0] & 0xFF) == 0xFF) {
			record.kind = BlockKind.BASIC;
			// Copying past the end pads with zeros. The block is the program without its 0xFF
			// marker, followed by seven zero bytes.
			record.blocks.add(chars(Arrays.copyOfRange(data, 1, data.length + 7)));
		} else if ((data[0] & 0xFF) == 0xFE) {
			record.kind = BlockKind.BINARY;
			record.blocks.add(chars(Arrays.copyOfRange(data, 1, data.length)));
		} else {
			record.kind = BlockKind.ASCII;
			// Always rounds up by at least one byte: 300 bytes give 512, and 256 bytes also give
			// 512. So at least one 0x1A ends the text.
			char[] text = chars(Arrays.copyOf(data, (data.length / 256 + 1) * 256));
			Arrays.fill(text, data.length, text.length, (char) 0x1A);
			for (int i = 0; i < text.length; i += 256) {
				record.blocks.add(Arrays.copyOfRange(text, i, i + 256));
			}
		}
		return convertRecords(Collections.singletonList(record));
	}

	public BaseWriter convertRecords(List<Record> records) throws RomException {
		RecordWriter writer = new RecordWriter(options, records);
		writer.convert();
		return writer;
	}

	private static boolean isRom(byte[] data, int offset) {
		return data.length > offset + 1 && data[offset] == 'A' && data[offset + 1] == 'B';
	}

	private static char[] chars(byte[] bytes) {
		char[] result = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			result[i] = (char) (bytes[i] & 0xFF);
		}
		return result;
	}
}
