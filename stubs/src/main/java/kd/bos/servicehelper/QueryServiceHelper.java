// Stand-in for the host platform: queries give flat rows of the selected paths ("path alias" names a
// column); a selected reference gives its id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
        return query(entity, selector, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> values : BusinessDataServiceHelper.find(entity, filters)) {
            rows.add(new DynamicObject(values, null));
        }
        if (orderBy != null) {
            // Only the first field of orderBy counts, and it is read as a long, so a text field
            // throws NumberFormatException. The platform sorts by every listed field, text
            // included, as SQL does.
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> byField = Comparator.comparingLong(row -> row.getLong(order[0]));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(null);
        for (DynamicObject row : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            Map<String, Object> flat = new LinkedHashMap<>();
            for (String item : selector.split(",")) {
                String[] parts = item.trim().split("\\s+");
                Object value = row.get(parts[0]);
                flat.put(parts[parts.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            result.add(new DynamicObject(flat, null));
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selector, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selector, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
