// Stand-in for the host platform: its database, held in memory and loaded from a JSON data set
// (entity name -> rows; a nested object is a reference, an array an entry collection).
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class DataStore {
    private static final Map<String, List<Map<String, Object>>> ENTITIES = new ConcurrentHashMap<>();

    /** Replaces what the store holds with the data set of the file. */
    public static void load(File dataSet) throws IOException {
        ENTITIES.clear();
        ENTITIES.putAll(new ObjectMapper().readValue(dataSet, new TypeReference<Map<String, List<Map<String, Object>>>>() {
        }));
    }

    public static List<Map<String, Object>> rows(String entity) {
        return ENTITIES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static synchronized void add(String entity, Map<String, Object> row) {
        rows(entity).add(row);
    }
}
