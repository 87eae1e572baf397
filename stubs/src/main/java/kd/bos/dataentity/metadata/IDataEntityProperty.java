// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** 属性值的 Java 类型 */
    Class<?> getPropertyType();

    /** 属性所属的类型 */
    IDataEntityType getParent();
}
