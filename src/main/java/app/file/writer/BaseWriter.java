package app.file.writer;

import app.file.error.RomException;
import app.file.io.FileLoader;
import app.msx.cas.converter.options.LoaderOptions;
import app.msx.cas.value.NumericValue;
import app.numeric.Value16;
import app.numeric.Value32;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Encodes tape blocks as the audio an MSX reads from its cassette port: 1200 baud FSK, a 0 bit
 * one cycle at 1200 Hz, a 1 bit two cycles at 2400 Hz, written as 8-bit unsigned mono PCM.
 */
public abstract class BaseWriter {

	/** Where the BLOAD blocks of ROM parts load and start: page 2, beside BASIC's work area. */
	public static final int LOAD_ADDRESS = 0x8000;

	/**
	 * At 2400 Hz the long tone lasts about 6.7 s and the short one about 1.7 s.
	 */
	public static final int LONG_HEADER_CYCLES = 16000;
	public static final int SHORT_HEADER_CYCLES = 4000;

	/**
	 * HIGH and LOW sit evenly about SILENCE (0x80). Since 0xF0 + 0x10 = 0x100, inverting swaps
	 * them exactly.
	 */
	private static final byte HIGH = (byte) 0xF0;
	private static final byte LOW = (byte) 0x10;
	private static final byte SILENCE = (byte) 0x80;

	/** The file's bytes, unsigned. */
	public int[] data;
	public final String path;
	public final LoaderOptions options;

	private final ByteArrayOutputStream samples = new ByteArrayOutputStream();
	/**
	 * Sample time of the cycle stream. Only tone and bit cycles advance it; silence does not.
	 */
	private double position;

	public BaseWriter(String path, LoaderOptions options) throws RomException {
		this.path = path;
		this.options = options;
		byte[] bytes = FileLoader.read(path);
		data = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Masked so bytes 0x80-0xFF read as 128-255, not as negative numbers.
			data[i] = bytes[i] & 0xFF;
		}
	}

	protected BaseWriter(LoaderOptions options) {
		this.path = null;
		this.options = options;
		this.data = new int[0];
	}

	public abstract void writeData() throws RomException;

	public void convert() throws RomException {
		writeData();
		// One second of silence follows the last block.
		writeSilence(1);
	}

	public long fileSize() {
		return data.length;
	}

	/** The file's name without extension as a 6-character tape name. */
	public char[] fileName() {
		return nameOf(path);
	}

	public static char[] nameOf(String path) {
		// Drops only the last extension, so "LONGNAME.BIN" gives "LONGNA".
		return tapeName(new File(path).getName().replaceAll("\\.[^.]*$", ""));
	}

	/** The tape name of part n: the file's name ending in the part number. */
	public char[] partName(int n) {
		String number = String.valueOf(n);
		// Keeps the first 6 minus digits chars, so "game  " as part 2 gives "game 2".
		return tapeName(new String(fileName(), 0, 6 - number.length()) + number);
	}

	public static char[] tapeName(String name) {
		// Pads with spaces or cuts to exactly six characters.
		return String.format("%-6.6s", name).toCharArray();
	}

	public void writeSilence(int seconds) {
		for (int i = 0; i < options.sampleRate * seconds; i++) {
			samples.write(SILENCE);
		}
	}

	public void writeLongHeader() {
		writeCycles(2400, LONG_HEADER_CYCLES);
	}

	public void writeShortHeader() {
		writeCycles(2400, SHORT_HEADER_CYCLES);
	}

	/** A 0 start bit, 8 data bits low bit first, two 1 stop bits. */
	public void writeByte(char value) {
		// Start bit: one 1200 Hz cycle, the same as a 0 bit.
		writeCycles(1200, 1);
		for (int bit = 0; bit < 8; bit++) {
			writeBit((value >> bit) & 1);
		}
		writeBit(1);
		writeBit(1);
	}

	/** Writes the low 8 bits of each char. */
	public void writeBytes(char[] values) {
		for (char value : values) {
			writeByte(value);
		}
	}

	private void writeBit(int bit) {
		if (bit == 0) {
			writeCycles(1200, 1);
		} else {
			writeCycles(2400, 2);
		}
	}

	/** Square cycles; the running position keeps their timing exact at any sample rate. */
	private void writeCycles(int frequency, int count) {
		// Half a cycle in samples: 22050 / 2400 = 9.1875 at 1200 Hz. Rounding the running position
		// gives halves of 9 or 10 samples and never drifts more than half a sample.
		double half = options.sampleRate / (2.0 * frequency);
		for (int i = 0; i < 2 * count; i++) {
			long from = Math.round(position);
			position += half;
			// Even halves are high unless inverted, so each cycle starts on the high side.
			boolean high = (i % 2 == 0) != options.inverted;
			for (long n = from; n < Math.round(position); n++) {
				samples.write(high ? HIGH : LOW);
			}
		}
	}

	/** 8-bit sum of data[start..end). */
	public char checksum(int start, int end) {
		int sum = 0;
		for (int i = start; i < end; i++) {
			sum += data[i];
		}
		// For example, 0xFF + 0x02 = 0x101 gives 0x01.
		return (char) (sum & 0xFF);
	}

	/** Start, end and exec address of a BLOAD block of that length loaded at LOAD_ADDRESS. */
	public char[] encodeLength(int length) {
		// End is the inclusive last address. Length 0x4000 gives 0xBFFF, encoded as 00 80 FF BF 00
		// 80.
		int end = LOAD_ADDRESS + length - 1;
		return new char[] {
				(char) (LOAD_ADDRESS & 0xFF), (char) (LOAD_ADDRESS >> 8),
				(char) (end & 0xFF), (char) ((end >> 8) & 0xFF),
				(char) (LOAD_ADDRESS & 0xFF), (char) (LOAD_ADDRESS >> 8)
		};
	}

	public int tailLength(char[] tail) {
		return tail.length;
	}

	/** A WAV file: RIFF header, then the 8-bit mono PCM samples at the options' rate. */
	public byte[] toByteArray() {
		byte[] pcm = samples.toByteArray();
		ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + pcm.length);
		int rate = options.sampleRate;
		// The header is 44 bytes. The RIFF size is the file size minus the 8 bytes of "RIFF" and
		// the size field itself.
		NumericValue[] header = {
				new Value32("RIFF".toCharArray()), new Value32(36 + pcm.length), new Value32("WAVE".toCharArray()),
				new Value32("fmt ".toCharArray()), new Value32(16),
				new Value16(1) /* PCM */, new Value16(1) /* mono */, new Value32(rate), new Value32(rate) /* bytes a second */,
				new Value16(1) /* bytes a sample */, new Value16(8) /* bits */,
				new Value32("data".toCharArray()), new Value32(pcm.length)
		};
		for (NumericValue value : header) {
			for (char c : value.rawData()) {
				wav.write(c);
			}
		}
		wav.write(pcm, 0, pcm.length);
		return wav.toByteArray();
	}
}
