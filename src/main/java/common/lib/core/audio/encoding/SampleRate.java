package common.lib.core.audio.encoding;

/**
 * The sample rates the settings offer for the tape audio.
 */
public enum SampleRate {
	/**
	 * Values are in Hz; the tests convert at 22050.
	 */
	sr22050(22050), sr44100(44100);

	private final int value;

	SampleRate(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
