/*
 * Builds synthetic ROMs, converts them through Converter, decodes the audio with TapeDecoder and
 * checks each part. Every part must be a BINARY header block with the right name, followed by a
 * data block holding the 6-byte BLOAD addresses, then the writer's tail with its fields filled in,
 * then the ROM slice. The tail bytes are fetched from the writer by reflection, so the
 * expectations follow whatever tail the writer holds.
 */
package app.file.writer;

import app.msx.cas.converter.Converter;
import app.msx.cas.converter.TapeDecoder;
import app.msx.cas.converter.TapeDecoder.Block;
import app.msx.cas.converter.options.LoaderOptions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Each ROM part is a BLOAD block at 0x8000: [tail][data], the tail's parameters filled in.
 */
public class RomWritersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A ROM with INIT 0x4010; big dumps have their header at 0x4000. */
	byte[] rom(int size, int headerAt) {
		byte[] rom = new byte[size];
		for (int i = 0; i < size; i++) {
			// Filler mixes the low and high bytes of the index, so a slice taken from the wrong
			// offset has different content.
			rom[i] = (byte) (i * 31 + (i >> 8));
		}
		// Byte 0 is never 'A', so with headerAt 0x4000 the ROM has no header at 0 and is treated
		// as a full dump.
		rom[0] = 0;
		// Writes "AB" and INIT 0x4010, little-endian, at headerAt; at headerAt 0 this overwrites
		// byte 0.
		System.arraycopy(new byte[] {'A', 'B', 0x10, 0x40}, 0, rom, headerAt, 4);
		return rom;
	}

	static char[] tailOf(BaseWriter writer, String variant) throws Exception {
		// The emptyMapped tails live on MapperRom and the rest on PlainRom; they are private,
		// hence setAccessible.
		Method method = (variant.startsWith("emptyMapped") ? MapperRom.class : PlainRom.class).getDeclaredMethod(variant);
		method.setAccessible(true);
		return (char[]) method.invoke(writer);
	}

	/**
	 * parts: the data's start and end in the ROM and where it goes in RAM; the last part has the
	 * variant's tail, the others emptyTail.
	 */
	void assertParts(int size, int headerAt, boolean strict, String lastTail, int[]... parts) throws Throwable {
		byte[] rom = rom(size, headerAt);
		File file = folder.newFile("game" + size + strict + headerAt + ".rom");
		Files.write(file.toPath(), rom);
		Converter converter = new Converter(LoaderOptions.forSampleRate("22050"));
		converter.setStrict(strict);
		BaseWriter writer = converter.convertFile(file.getAbsolutePath());
		List<Block> blocks = TapeDecoder.decode(writer.toByteArray());
		// Each part gives exactly two blocks: a file header and one data block.
		assertEquals(2 * parts.length, blocks.size());
		String name = new String(BaseWriter.nameOf(file.getName()));
		for (int n = 0; n < parts.length; n++) {
			int from = parts[n][0], to = parts[n][1], dest = parts[n][2];
			// For 0xC400 bytes the file is game50176…, so the tape names are "game50", "game52"
			// and "game53".
			String partName = n == 0 ? name : name.substring(0, 5) + (n + 1);
			byte[] header = blocks.get(2 * n).bytes;
			for (int i = 0; i < 10; i++) {
				assertEquals(0xD0, header[i] & 0xFF);
			}
			assertEquals(partName, new String(header, 10, 6));

			byte[] block = blocks.get(2 * n + 1).bytes;
			char[] tail = tailOf(writer, n == parts.length - 1 ? lastTail : "emptyTail");
			// The BLOAD end is inclusive: 0x8000 plus the tail and data lengths, minus 1.
			int end = 0x8000 + tail.length + to - from - 1;
			assertArrayEquals(new byte[] {0x00, (byte) 0x80, (byte) end, (byte) (end >> 8), 0x00, (byte) 0x80},
					Arrays.copyOf(block, 6));
			int sum = 0;
			for (int i = from; i < to; i++) {
				sum += rom[i] & 0xFF;
			}
			int destEnd = dest + to - from;
			// Tail bytes 3–9 hold the RAM destination (low byte 0), the exclusive destination end,
			// INIT 0x4010 and the 8-bit checksum of the slice.
			tail[3] = 0; tail[4] = (char) (dest >> 8); tail[5] = (char) (destEnd & 0xFF); tail[6] = (char) (destEnd >> 8);
			tail[7] = 0x10; tail[8] = 0x40; tail[9] = (char) (sum & 0xFF);
			for (int i = 0; i < tail.length; i++) {
				assertEquals("tail byte " + i, tail[i], block[6 + i] & 0xFF);
			}
			// After the 6 address bytes and the tail, the block holds the ROM slice unchanged.
			assertArrayEquals(Arrays.copyOfRange(rom, from, to), Arrays.copyOfRange(block, 6 + tail.length, block.length));
		}
	}

	@Test
	public void rom16kIsOnePart() throws Throwable {
		// A 16 KB ROM with its header at 0 is loaded to 0x4000.
		assertParts(0x4000, 0, false, "emptyPlain", new int[] {0, 0x4000, 0x4000});
		assertParts(0x4000, 0, true, "emptyPlainCompact", new int[] {0, 0x4000, 0x4000});
	}

	@Test
	public void rom32kIsTwoParts() throws Throwable {
		assertParts(0x8000, 0, false, "emptyPlain", new int[] {0, 0x4000, 0x4000}, new int[] {0x4000, 0x8000, 0x8000});
		assertParts(0x8000, 0, true, "emptyPlainCompact", new int[] {0, 0x4000, 0x4000}, new int[] {0x4000, 0x8000, 0x8000});
		// A full dump with its header at 0x4000 loads to 0x0000 and 0x4000.
		assertParts(0x8000, 0x4000, false, "emptyPlain", new int[] {0, 0x4000, 0}, new int[] {0x4000, 0x8000, 0x4000});
	}

	@Test
	public void rom49kIsThreeParts() throws Throwable {
		// 0xC400 bytes with the header at 0x4000 splits into 16 KB, 16 KB and 1 KB parts, loaded
		// to pages 0, 1 and 2.
		int[][] parts = {{0, 0x4000, 0}, {0x4000, 0x8000, 0x4000}, {0x8000, 0xC400, 0x8000}};
		assertParts(0xC400, 0x4000, false, "emptyMapped", parts);
		assertParts(0xC400, 0x4000, true, "emptyMappedCompact", parts);
	}
}
