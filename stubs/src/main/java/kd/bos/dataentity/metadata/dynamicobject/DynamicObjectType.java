// Stand-in for the host platform: the type of a DynamicObject (its name, table alias and properties).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private final String name;

    private final String alias;

    private final IDataEntityType parent;

    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String alias, IDataEntityType parent) {
        this.name = name;
        this.alias = alias;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    /** 表名 */
    public String getAlias() {
        return alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    /** 本层属性，没有时返回 null */
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    /** 本层属性（含本层的分录属性） */
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }
}
