// Stand-in for the host platform: the option the host hands an operation.
package kd.bos.dataentity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = Collections.synchronizedMap(new HashMap<>());

    public static OperateOption create() {
        return new OperateOption();
    }

    /** null when the variable is absent */
    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }
}
