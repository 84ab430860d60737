// Stand-in for the host platform: org permissions, from the data set's bos_user rows
// (id, allorgperm, permorgs: org ids joined by commas).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        List<Long> orgs = new ArrayList<>();
        if (user != null && StringUtils.isNotBlank(user.getString("permorgs"))) {
            for (String org : user.getString("permorgs").split(",")) {
                orgs.add(Long.valueOf(org.trim()));
            }
        }
        return new HasPermOrgResult(user != null && user.getBoolean("allorgperm"), orgs);
    }

    /**
     * viewType, appId, entity and permItem are ignored here, while the platform narrows the orgs
     * by them.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entity, String permItem) {
        return getUserHasPermOrgs(userId);
    }
}
