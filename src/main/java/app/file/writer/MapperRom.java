package app.file.writer;

import app.file.error.RomException;
import app.file.model.BlockKind;
import app.msx.cas.converter.options.LoaderOptions;

public class MapperRom extends PlainRom {

	public MapperRom(String file, LoaderOptions options) throws RomException {
		super(file, options);
	}

	private char[] pickBlock(){
		return compact ? emptyMappedCompact() : emptyMapped();
	}

	private char[] emptyMapped() {
		return new char[] { };
	}

	private char[] emptyMappedCompact() {
		return new char[] { };
	}

	public static boolean isPlainSize(long size) {
		return size > 0x8000 && size <= 0xC400;
	}

	@Override
	public void validate() throws RomException {
		char cartType = (char) data[3];
		if (cartType >= 0x40 &&
			data[0x4000] != 'A' &&
			data[0x4001] != 'B'
		) {
			throw RomException.of("mappers_not_supported");
		}
		if (! isPlainSize(fileSize())) {
			throw RomException.of("file_size_invalid");
		}
	}

	@Override
	public void writeData() throws RomException {
		writeSilence(2); writeLongHeader(); writeBytes(BlockKind.BINARY.header()); writeBytes(fileName()); writeSilence(1);
		this.writeBank((char) 0, 0, 0x4000, emptyTail());

		writeSilence(2); writeLongHeader(); writeBytes(BlockKind.BINARY.header()); writeBytes(partName(2)); writeSilence(1);
		this.writeBank((char) 0, 0x4000, 0x8000, emptyTail());

		writeSilence(2); writeLongHeader(); writeBytes(BlockKind.BINARY.header()); writeBytes(partName(3)); writeSilence(1);
		this.writeBank((char) 0, 0x8000, data.length, pickBlock());
	}
	
}
