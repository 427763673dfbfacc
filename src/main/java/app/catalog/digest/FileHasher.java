/*
 * Streams a file through SHA-1 in 8 KB chunks and returns the digest as 40 lowercase hex
 * characters.
 */
package app.catalog.digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileHasher {

    public static void appendHex(StringBuffer sb, byte[] byteArray) {
        for (byte b : byteArray) {
            // Adding 0x100 forces three hex digits, and substring drops the leading 1. For
            // example, 0x0A gives 266, then "10a", then "0a".
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
    }

    public static String computeSha1(File file) throws IOException {
        StringBuffer sb = new StringBuffer();
        MessageDigest md;
        InputStream inputStream = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
            inputStream = new FileInputStream(file);
            byte[] dataBytes = new byte[8192];
            int nread = 0;
            while (nread != -1) {
                nread = inputStream.read(dataBytes);
                // Skipping zero-length reads avoids needless updates; -1 ends the loop.
                if(nread > 0) {
                    md.update(dataBytes, 0, nread);
                }
            }
            byte[] mdbytes = md.digest();
            appendHex(sb, mdbytes);
        } catch (Exception ex) {
            // A failed read yields an empty hash
        } finally {
            if(inputStream != null) {
                inputStream.close();
            }
        }
        // Empty when an exception was caught, because hex is appended only after a full digest.
        return sb.toString();
    }

}
