package app.billing;

import app.catalog.SoftwareCatalog;
import app.catalog.SoftwareEntry;

import java.util.HashMap;
import java.util.Map;

public class ConverterRegistry {
    /**
     * Keyed by type string; registering the same type again replaces the earlier catalog.
     */
    public static Map<String, SoftwareCatalog> handlers = new HashMap<>();

    public static void register(String type, SoftwareCatalog catalog) {
        handlers.put(type, catalog);
    }

    public static boolean contains(String extension) {
        return handlers.containsKey(extension);
    }

    /**
     * HashMap iteration order is unspecified, so if several catalogs know a hash the match
     * returned is arbitrary.
     */
    public static SoftwareEntry findHandler(String hash) {
        for (SoftwareCatalog catalog : handlers.values()) {
            SoftwareEntry entry = catalog.findByHash(hash);
            if (entry != null) {
                return entry;
            }
        }
        return null;
    }
}
