/*
 * Decodes a tape WAV into its blocks and checks the framing along the way. It first checks the
 * 44-byte header: the RIFF size, 8 bits per sample, and a single data chunk that runs to the end
 * of the file. It then turns each run of equal samples into a half-cycle symbol and splits the
 * symbols on silence. Each segment is read as leader cycles followed by bytes, and each byte is a
 * start bit, eight data bits sent least significant bit first, and stop bits.
 */
package app.msx.cas.converter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Test helper: reads a tape WAV back into its blocks, the way an MSX reads the cassette port.
 */
public class TapeDecoder {

	/**
	 * One burst of tone between silences, with the number of leader cycles that came before its
	 * first start bit.
	 */
	public static class Block {
		public int headerCycles;
		public byte[] bytes;
	}

	public static List<Block> decode(byte[] wav) {
		ByteBuffer header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4));
		assertEquals(wav.length - 8, header.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8));
		assertEquals(8, header.getShort(34));
		assertEquals(wav.length - 44, header.getInt(40));
		int rate = header.getInt(24);

		// Half cycles: 'S' at 2400 Hz, 'L' at 1200 Hz, '|' for silence
		StringBuilder halves = new StringBuilder();
		for (int i = 44; i < wav.length; ) {
			int end = i;
			while (end < wav.length && wav[end] == wav[i]) {
				end++;
			}
			// A run shorter than rate/3200 samples is short. At 22050 Hz that limit is about 6.9
			// samples: a 2400 Hz half cycle is about 4.6 samples and a 1200 Hz half cycle is about
			// 9.2, so the limit falls between the two.
			halves.append(wav[i] == (byte) 0x80 ? '|' : end - i < rate / 3200.0 ? 'S' : 'L');
			i = end;
		}
		List<Block> blocks = new ArrayList<>();
		// Leading silence gives an empty first string, which is skipped below.
		for (String segment : halves.toString().split("\\|+")) {
			if (segment.isEmpty()) {
				continue;
			}
			Block block = new Block();
			int pos = segment.indexOf('L');
			// Each cycle has two half cycles, so the count of short halves before the first 'L' is
			// halved to give cycles.
			block.headerCycles = pos / 2;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while (pos < segment.length()) {
				// Skips the start bit, which is one 1200 Hz cycle.
				pos += 2;
				int value = 0;
				for (int bit = 0; bit < 8; bit++) {
					boolean one = segment.charAt(pos) == 'S';
					value |= (one ? 1 : 0) << bit;
					// A one takes two short cycles (four halves) and a zero takes one long cycle
					// (two halves). Only the first half is checked. If a segment ends mid-byte,
					// charAt throws.
					pos += one ? 4 : 2;
				}
				assertEquals("stop bits", "SSSSSSSS", segment.substring(pos, pos + 8));
				pos += 8;
				bytes.write(value);
			}
			block.bytes = bytes.toByteArray();
			blocks.add(block);
		}
		return blocks;
	}
}
