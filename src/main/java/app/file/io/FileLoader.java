/*
 * Reads a whole file into memory; any I/O or runtime failure becomes a RomException named
 * error_accessing_file.
 */
package app.file.io;

import app.file.error.RomException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileLoader {

	public static byte[] read(String path) throws RomException {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException | RuntimeException e) {
			throw RomException.of("error_accessing_file");
		}
	}
}
