/*
 * Exercises Converter end to end: each test writes a file to a temporary folder, converts it,
 * decodes the WAV with TapeDecoder, and compares the decoded blocks and their header tone lengths
 * with the expected file header and data. It covers BASIC, binary and ASCII files, CAS tapes and
 * picked records, inverted polarity, a page-2 ROM, and the resource name carried by each refusal.
 */
package app.msx.cas.converter;

import app.file.error.RomException;
import app.msx.cas.converter.TapeDecoder.Block;
import app.msx.cas.converter.options.LoaderOptions;
import app.msx.cas.core.records.Record;
import app.msx.cas.core.records.RecordParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

public class ConverterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static final byte[] CAS = RecordParser.CAS_HEADER;

	File file(String name, byte[] content) throws Throwable {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content);
		return file;
	}

	static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	/**
	 * Ten marker bytes, then six name bytes; a name shorter than 6 makes arraycopy throw.
	 */
	static byte[] fileHeader(int kind, String name) {
		byte[] header = new byte[16];
		Arrays.fill(header, 0, 10, (byte) kind);
		System.arraycopy(name.getBytes(), 0, header, 10, 6);
		return header;
	}

	static List<Block> tape(Converter converter, File file) throws RomException {
		return TapeDecoder.decode(converter.convertFile(file.getAbsolutePath()).toByteArray());
	}

	static Converter converter() {
		return new Converter(LoaderOptions.forSampleRate("22050"));
	}

	/**
	 * The header block must follow a 16000-cycle long tone, and each data block a 4000-cycle short
	 * tone.
	 */
	static void assertFile(List<Block> blocks, int kind, String name, byte[]... data) {
		assertEquals(1 + data.length, blocks.size());
		assertEquals(16000, blocks.get(0).headerCycles);
		assertArrayEquals(fileHeader(kind, name), blocks.get(0).bytes);
		for (int i = 0; i < data.length; i++) {
			assertEquals(4000, blocks.get(i + 1).headerCycles);
			assertArrayEquals(data[i], blocks.get(i + 1).bytes);
		}
	}

	@Test
	public void basicFileIsLoadedByCload() throws Throwable {
		File file = file("hello.bas", bytes(0xFF, 0x0B, 0x80, 0x0A, 0x00, 0x91, 0x20, 0x00, 0x00, 0x00));
		// The leading 0xFF is dropped and seven zeros are appended, so 10 file bytes become a
		// 16-byte block; "hello" is padded to six characters.
		assertFile(tape(converter(), file), 0xD3, "hello ",
				bytes(0x0B, 0x80, 0x0A, 0x00, 0x91, 0x20, 0x00, 0x00, 0x00, 0, 0, 0, 0, 0, 0, 0));
	}

	@Test
	public void binaryFileIsLoadedByBload() throws Throwable {
		File file = file("LONGNAME.BIN", bytes(0xFE, 0x00, 0xC0, 0x02, 0xC0, 0x00, 0xC0, 0xC3, 0x00, 0xC0));
		// The 0xFE marker is dropped and the name is cut to six characters, "LONGNA".
		assertFile(tape(converter(), file), 0xD0, "LONGNA",
				bytes(0x00, 0xC0, 0x02, 0xC0, 0x00, 0xC0, 0xC3, 0x00, 0xC0));
	}

	@Test
	public void asciiTextFillsBlocksEndedBy1A() throws Throwable {
		byte[] text = new byte[300];
		Arrays.fill(text, (byte) 'A');
		byte[] second = new byte[256];
		Arrays.fill(second, (byte) 0x1A);
		// 300 bytes fill one 256-byte block; the second holds the last 44 'A's, then 212 bytes of
		// 0x1A.
		System.arraycopy(text, 256, second, 0, 44);
		assertFile(tape(converter(), file("a.asc", text)), 0xEA, "a     ", Arrays.copyOf(text, 256), second);
	}

	@Test
	public void casTapeParsesIntoFilesAndPickedRecordsConvert() throws Throwable {
		// Two files: GAME with one 8-byte block, and LOADER with an 8-byte block and a final
		// 2-byte block that ends at the end of the data.
		byte[] cas = concat(CAS, fileHeader(0xD0, "GAME  "), CAS, bytes(0x00, 0xC0, 0x00, 0xC0, 0x00, 0xC0, 0xC9, 0),
				CAS, fileHeader(0xD3, "LOADER"), CAS, bytes(1, 2, 3, 4, 5, 6, 7, 8), CAS, bytes(9, 9));
		List<Record> records = new RecordParser(file("t.cas", cas)).parse();
		assertEquals(2, records.size());
		assertEquals("GAME  ", records.get(0).toString());
		assertEquals("LOADER", records.get(1).getName());
		assertEquals(2, records.get(1).blocks.size());

		// subList(1, 2) picks only LOADER, so the tape must hold its header and both of its
		// blocks.
		List<Block> blocks = TapeDecoder.decode(converter().convertRecords(records.subList(1, 2)).toByteArray());
		assertFile(blocks, 0xD3, "LOADER", bytes(1, 2, 3, 4, 5, 6, 7, 8), bytes(9, 9));
	}

	@Test
	public void invertedWaveformTurnsPolarityOver() throws Throwable {
		File file = file("p.bin", bytes(0xFE, 0, 0xC0, 0, 0xC0, 0, 0xC0, 0));
		LoaderOptions options = LoaderOptions.forSampleRate("22050");
		byte[] plain = new Converter(options).convertFile(file.getAbsolutePath()).toByteArray();
		options.setInverted(true);
		byte[] inverted = new Converter(options).convertFile(file.getAbsolutePath()).toByteArray();
		assertEquals(plain.length, inverted.length);
		// Skips the 44-byte WAV header; high plus low (0xF0 + 0x10) and silence plus silence (0x80
		// + 0x80) both make 0x100, so every sample pair must sum to it.
		for (int i = 44; i < plain.length; i++) {
			assertEquals(0x100, (plain[i] & 0xFF) + (inverted[i] & 0xFF));
		}
	}

	static byte[] rom(int size, int init) {
		byte[] rom = new byte[size];
		rom[0] = 'A';
		rom[1] = 'B';
		rom[2] = (byte) init;
		rom[3] = (byte) (init >> 8);
		for (int i = 4; i < size; i++) {
			rom[i] = (byte) (i * 7);
		}
		return rom;
	}

	@Test
	public void romFromPage2IsOneBloadBlock() throws Throwable {
		byte[] rom = rom(0x4000, 0x8010);
		List<Block> blocks = tape(converter(), file("page2.rom", rom));
		// INIT 0x8010 lies in page 2, so the ROM loads at 0x8000 and ends at 0xBFFF, and the exec
		// address is the INIT, 0x8010, not the load address.
		assertFile(blocks, 0xD0, "page2 ", concat(bytes(0x00, 0x80, 0xFF, 0xBF, 0x10, 0x80), rom));
	}

	@Test
	public void refusedFilesNameTheirReason() throws Throwable {
		// Each case pairs the expected resource name with a file name.
		String[][] cases = {
				{"file_too_small", "short.bin"}, {"file_too_small", "empty.asc"},
				{"file_size_invalid", "huge.rom"}, {"type_32k_not_supported", "high.rom"},
				{"mappers_not_supported", "mapper.rom"}, {"error_accessing_file", "missing.rom"}
		};
		byte[][] contents = {
				bytes(0xFE, 0, 0xC0, 1, 0xC0), new byte[0],
				rom(0xD000, 0x4010), rom(0x4000, 0xD010),
				rom(0xC000, 0x4010), null
		};
		for (int i = 0; i < cases.length; i++) {
			String path = contents[i] == null ? folder.getRoot() + "/" + cases[i][1]
					: file(cases[i][1], contents[i]).getAbsolutePath();
			try {
				converter().convertFile(path);
				fail(cases[i][1]);
			} catch (RomException e) {
				// The exception message is the resource name itself.
				assertEquals(cases[i][1], cases[i][0], e.getMessage());
			}
		}
	}
}
