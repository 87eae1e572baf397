// Stand-in for the host platform: an entry (or sub-entry) property whose value is a row collection.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public EntryProp(String name, DynamicObjectType rowType) {
        super(name, "entry", rowType);
    }
}
