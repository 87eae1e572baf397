// Stand-in for the host platform: the rows of an entry, a multi-reference, or a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType rowType;

    private DynamicObject parent;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    /** 行类型 */
    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** Stand-in internal: the object that holds these rows becomes their parent, and that of rows added later. */
    void setParent(DynamicObject parent) {
        if (this.parent != parent) {
            this.parent = parent;
            forEach(row -> row.parent = parent);
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        row.parent = parent;
        return super.add(row);
    }

    /** 新增一行并追加到末尾；有 seq 属性时按行号赋值 */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        if (rowType.getProperty("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }
}
