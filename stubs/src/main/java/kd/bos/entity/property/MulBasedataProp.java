// Stand-in for the host platform: a multi-reference property (rows carrying the reference "fbasedataid").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    public MulBasedataProp(String name, DynamicObjectType rowType) {
        super(name, "mulref", rowType);
    }
}
