// Stand-in for the host platform: one error of an operation result.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private String message;
    private String title;
    private final ErrorLevel level;
    private final Object pkValue;

    public OperateErrorInfo(String message, ErrorLevel level, Object pkValue) {
        this.message = message;
        this.level = level;
        this.pkValue = pkValue;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
