// Stand-in for the host platform: saves records into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DataStore;

public class SaveServiceHelper {
    @SuppressWarnings("unchecked")
    public static void save(String entity, DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            DataStore.add(entity, SerializationUtils.fromJsonString(SerializationUtils.toJsonString(row), java.util.Map.class));
        }
    }
}
