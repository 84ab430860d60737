// Stand-in for the host platform: loads whole rows of the data set.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** null when absent */
    public static DynamicObject loadSingle(Object pk, String entity) {
        List<Map<String, Object>> rows = find(entity, new QFilter[]{new QFilter("id", "=", pk)});
        return rows.isEmpty() ? null : new DynamicObject(rows.get(0), null);
    }

    /** The rows with the selected properties (and id) only. */
    public static DynamicObject[] load(String entity, String selectors, QFilter[] filters) {
        Set<String> keep = new HashSet<>(Arrays.asList("id"));
        for (String item : selectors.split(",")) {
            keep.add(item.trim().split("\\.")[0]);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : find(entity, filters)) {
            Map<String, Object> values = new LinkedHashMap<>(row);
            values.keySet().retainAll(keep);
            result.add(new DynamicObject(values, null));
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * The entity is ignored and the new object has no properties or defaults, unlike the platform,
     * which builds it with the entity's fields.
     */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject();
    }

    static List<Map<String, Object>> find(String entity, QFilter[] filters) {
        List<Map<String, Object>> result = new ArrayList<>();
        synchronized (DataStore.class) {
            for (Map<String, Object> values : DataStore.rows(entity)) {
                DynamicObject row = new DynamicObject(values, null);
                if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row))) {
                    result.add(values);
                }
            }
        }
        return result;
    }
}
