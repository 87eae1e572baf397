// Stand-in for the host platform: the type of a main entity (bill or base data); its name is the entity key.
package kd.bos.entity;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String alias) {
        super(name, alias, null);
    }

    /** 在表头、分录、子分录中查找属性，表头优先；没有时返回 null */
    public IDataEntityProperty findProperty(String key) {
        Deque<DynamicObjectType> types = new ArrayDeque<>();
        types.add(this);
        while (!types.isEmpty()) {
            DynamicObjectType type = types.poll();
            if (type.getProperty(key) != null) {
                return type.getProperty(key);
            }
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    types.add(((DynamicProperty) p).getItemType());
                }
            }
        }
        return null;
    }
}
