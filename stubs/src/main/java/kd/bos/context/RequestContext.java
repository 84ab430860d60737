// Stand-in for the host platform: the request context; the current user is the data set's first bos_user.
package kd.bos.context;

import java.util.List;
import java.util.Map;

import kd.bos.db.DataStore;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        List<Map<String, Object>> users = DataStore.rows("bos_user");
        return users.isEmpty() ? 0L : ((Number) users.get(0).get("id")).longValue();
    }
}
