/*
 * Keeps named software catalogs in one static, process-wide map and searches them by hash,
 * returning the first non-null entry or null when none matches or nothing is registered.
 */
package app.billing;

import app.catalog.SoftwareCatalog;
import app.catalog.SoftwareEntry;

import java.util.HashMap;
import java.util.Map;

public class ConverterRegistry {
    /**
     * Keyed by name; registering the same name again replaces the earlier catalog.
     */
    public static Map<String, SoftwareCatalog> catalogs = new HashMap<>();

    public static void register(String name, SoftwareCatalog catalog) {
        catalogs.put(name, catalog);
    }

    public static boolean contains(String name) {
        return catalogs.containsKey(name);
    }

    public static SoftwareEntry findByHash(String hash) {
        // HashMap iteration order is unspecified, so if two catalogs hold the same hash, which
        // entry is returned is not fixed.
        for (SoftwareCatalog catalog : catalogs.values()) {
            SoftwareEntry entry = catalog.findByHash(hash);
            if (entry != null) {
                return entry;
            }
        }
        return null;
    }
}
