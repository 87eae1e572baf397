// Stand-in for the host platform: a text property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class VarcharProp extends DynamicProperty {

    public VarcharProp(String name) {
        super(name, "text", null);
    }
}
