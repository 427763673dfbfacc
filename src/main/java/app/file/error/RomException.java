package app.file.error;

/**
 * A file that can't be turned into tape audio. The message is the name of the string resource
 * that explains it to the user.
 */
public class RomException extends Throwable {

	/**
	 * Extends Throwable rather than Exception, so a catch (Exception) block does not catch it.
	 */
	public RomException(String resourceName) {
		super(resourceName);
	}

	public static RomException of(String resourceName) {
		return new RomException(resourceName);
	}
}
