/*
 * Collects one engine run's outcome: success starts true, and the engine only ever sets it to
 * false; successPkIds lists the counted objects written.
 */
package kd.fi.aef.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 归档引擎的结果
 */
public class ArchiveResult {
    private boolean isSuccess = true;
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    /**
     * Returns the live list, which the engine appends to.
     */
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
