package app.msx.cas.converter.options;

/**
 * How the tape audio is written: its sample rate and the waveform's polarity.
 */
public class LoaderOptions {

	public final int sampleRate;

	/**
	 * Set from the invert_wavform preference: the waveform is written upside down, for players
	 * and machines that read it inverted.
	 */
	public boolean inverted;

	public LoaderOptions(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * The rate as the sample_rate preference stores it, e.g. "22050".
	 */
	public static LoaderOptions forSampleRate(String sampleRate) {
		// Throws NumberFormatException when the text is not a whole number.
		return new LoaderOptions(Integer.parseInt(sampleRate));
	}

	public void setInverted(Boolean inverted) {
		// A null preference counts as not inverted.
		this.inverted = Boolean.TRUE.equals(inverted);
	}
}
