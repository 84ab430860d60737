// Stand-in for the host platform: a data row. "a.b" follows reference a, "x_id" is reference x's id,
// a nested object is a reference and an array an entry collection.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;

public class DynamicObject {
    @JsonValue
    private final Map<String, Object> values;
    private final DynamicObject parent;

    public DynamicObject(Map<String, Object> values, DynamicObject parent) {
        this.values = values;
        this.parent = parent;
    }

    public DynamicObject() {
        this(new LinkedHashMap<>(), null);
    }

    @SuppressWarnings("unchecked")
    public Object get(String name) {
        if (values.containsKey(name)) {
            Object value = values.get(name);
            if (value instanceof Map) {
                // Each read wraps the stored map in a new object without a parent, so two reads
                // give distinct instances over one map, unlike the platform, where a reference
                // property hands back the one object it holds.
                return new DynamicObject((Map<String, Object>) value, null);
            }
            if (value instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(this);
                for (Object row : (List<Object>) value) {
                    rows.add(new DynamicObject((Map<String, Object>) row, this));
                }
                return rows;
            }
            return value;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(String.valueOf(value));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value)));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object rows = get(name);
        return rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : new DynamicObjectCollection(this);
    }

    public DynamicObject getParent() {
        return parent;
    }

    /**
     * The key is always the map's "id" entry here, while the platform reads the primary key
     * property its entity type names.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public String toString() {
        return String.valueOf(values);
    }
}
