// Stand-in for the host platform: the base of an operation service and the host's call of it.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class EntityOperateService {
    private OperateOption option;
    private OperationResult operationResult;

    protected void preparePropertys(List<String> fieldKeys) {
    }

    protected abstract void executeOperate(DynamicObject[] dynamicObjects);

    protected OperateOption getOption() {
        return option;
    }

    protected OperationResult getOperationResult() {
        return operationResult;
    }

    /**
     * The host's entry: loads the selected rows of the entity with the fields the service names,
     * and runs the operation on them.
     */
    public OperationResult invokeOperation(String entity, List<Object> pks, OperateOption option) {
        this.option = option;
        this.operationResult = new OperationResult();
        List<String> fieldKeys = new ArrayList<>();
        preparePropertys(fieldKeys);
        DynamicObject[] rows = pks.isEmpty() ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(entity, String.join(",", fieldKeys), new QFilter[]{new QFilter("id", "in", pks)});
        executeOperate(rows);
        return operationResult;
    }
}
