package app.file.writer;

import app.file.error.RomException;
import app.file.model.BlockKind;
import app.msx.cas.converter.options.LoaderOptions;

/**
 * ROMs over 16 KB up to 32 KB, written in two parts.
 */
public class SizedWriter extends PlainRom {

	public static boolean isPlainSize(long size) {
		// 0x4001 to 0x8000 bytes: over 16 KB, up to 32 KB.
		return size > 0x4000 && size <= 0x8000;
	}

	public SizedWriter(String file, LoaderOptions options) throws RomException {
		super(file, options);
	}

	@Override
	public void validate() throws RomException {
		if (! isPlainSize(fileSize())) {
			throw RomException.of("file_size_invalid");
		}
	}

	@Override
	public void writeData() throws RomException {
		// A full dump's first 16 KB is a stub and its header is at 0x4000: it loads at 0x0000-0x7FFF
		boolean fullDump = !(data[0] == 'A' && data[1] == 'B') && data[0x4000] == 'A' && data[0x4001] == 'B';
		// A full dump uses type 0 instead of the type read from the cartridge.
		char type = fullDump ? 0 : this.readCartridgeType();

		writeSilence(2); writeLongHeader(); writeBytes(BlockKind.BINARY.header()); writeBytes(fileName()); writeSilence(1);
		this.writeBank(type, 0, 0x4000, emptyTail());

		// The second part takes the file's name with 2 as its last character.
		writeSilence(2); writeLongHeader(); writeBytes(BlockKind.BINARY.header()); writeBytes(partName(2)); writeSilence(1);
		this.writeBank(type, 0x4000, data.length, selectBlock());
	}
}
