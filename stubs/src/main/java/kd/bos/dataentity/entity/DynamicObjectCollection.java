// Stand-in for the host platform: the rows of an entry; each row's parent is the owning row.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObject parent;

    public DynamicObjectCollection(DynamicObject parent) {
        this.parent = parent;
    }

    public DynamicObject getParent() {
        return parent;
    }
}
