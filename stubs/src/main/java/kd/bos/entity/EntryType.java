// Stand-in for the host platform: the row type of an entry; its name is the entry key.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    public EntryType(String name, IDataEntityType parent) {
        super(name, null, parent);
    }
}
