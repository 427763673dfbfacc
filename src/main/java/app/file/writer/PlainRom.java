package app.file.writer;

import app.file.error.RomException;
import app.file.model.BlockKind;
import app.msx.cas.converter.options.LoaderOptions;
import app.file.io.FileLoader;

public class PlainRom extends BaseWriter {

	public static boolean isPlainSize(long size) {
		return size > 5 && size <= 0x4000;
	}

	public boolean compact;

	public char[] emptyTail() {
		return new char[] { };
	}

	public final char[] selectBlock(){
		return compact ? emptyPlainCompact() : emptyPlain();
	}

	public final char[] emptyPlain() {
		return new char[] { };
	}

	public final char[] emptyPlainCompact() {
		return new char[] { };
	}

	public PlainRom(String file, LoaderOptions options) throws RomException {
		super(file, options);
		validate();
	}

	public static PlainRom open(String file, LoaderOptions options) throws RomException {
		long size = FileLoader.read(file).length;
		if (isPlainSize(size)) {
			return new PlainRom(file, options);
		} else if (SizedWriter.isPlainSize(size)) {
			return new SizedWriter(file, options);
		} else if (MapperRom.isPlainSize(size)) {
			return new MapperRom(file, options);
		} else {
			throw RomException.of("file_size_invalid");
		}
	}

	public void validate() throws RomException {
		if (! isPlainSize(fileSize())) {
			throw RomException.of("file_size_invalid");
		}
	}

	public final char readCartridgeType() throws RomException {
		char type = (char) data[3];
		if ((type & 0xF0) >= 0xD0) {
			throw RomException.of("type_32k_not_supported");
		}
		return type;
	}

	@Override
	public void writeData() throws RomException {
		int size = data.length;
		char type = this.readCartridgeType();

		writeSilence(2); writeLongHeader(); writeBytes(BlockKind.BINARY.header()); writeBytes(fileName()); writeSilence(1);
		if (type < 0x80) {
			writeBank(type, 0, size, selectBlock());
		} else {
			writeShortHeader();

			char systemBankType = (char) ((type & 0xF0) << 8);
			char gameFirstBank = (char) (systemBankType);
			char gameLastBank = (char) (gameFirstBank + size - 1);
			writeBytes(new char[] {
					0x00,
					(char) (systemBankType >> 8),

					(char) (gameLastBank),
					(char) (gameLastBank >> 8),
					(char) (data[2]),

					(char) (data[3])
			});

			for(int value : data) {
				writeByte((char) value);
			}
		}
	}

	public BaseWriter setCompact(boolean isCompact) throws RomException {
		compact = isCompact;
		super.convert();
		return this;
	}

	public void writeBank(char type, int start, int end, char[] tail) throws RomException {
		char vectors = checksum(start, end);

		writeShortHeader();

		writeBytes(encodeLength(tailLength(tail) + end - start));

		char systemBankType = (char) (type & 0xF0);
		systemBankType = (char) (systemBankType << 8);
		char gameBankType = (char) (systemBankType + start);

		tail[3] = 0;
		tail[4] = (char) (gameBankType >> 8);
		tail[5] = (char) (gameBankType + end - start);
		tail[6] = (char) (tail[5] >> 8);
		if (data[0] == 'A' && data[1] == 'B') {
			tail[7] = (char) (data[2]);
			tail[8] = (char) (data[3]);

		} else if (data[16384] == 'A' && data[16385] == 'B') {
			// Skip first 16Kb ROM stub if are copying FullDump
			tail[7] = (char) (data[16386]);
			tail[8] = (char) (data[16387]);
		}
		tail[9] = vectors;
		writeBytes(tail);

		for(int i = start; i < end; i ++) {
			writeByte((char) data[i]);
		}
	}
}
