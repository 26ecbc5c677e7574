/*
 * Where a plugin keeps per-player records: namespace -> key -> fields, all text. Writes may be
 * held until flush. It is called from a writer thread and the main thread, so implementations
 * are thread-safe.
 */
package net.beltaza.settings.lib.storage;

import java.util.Map;

/**
 * A store of records by namespace and key.
 */
public interface Storage {

    /** Every record of the namespace: key -> fields. */
    Map<String, Map<String, String>> readAll(String ns);

    /** Replaces the record under this key. */
    void write(String ns, String key, Map<String, String> fields);

    void delete(String ns, String key);

    /** Makes every write so far last; throws if that fails. */
    void flush();

    void close();
}
