// Stand-in for the host platform: marker of data entities (DynamicObject implements it).
package kd.bos.dataentity.entity;

public interface IDataEntityBase {
}
