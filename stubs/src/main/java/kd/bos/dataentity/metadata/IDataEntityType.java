// Stand-in for the host platform: an entity type (main entity, entry or sub-entry).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    /** 实体标识：主实体为实体编码，分录为分录标识 */
    String getName();

    /** 上级类型：分录的上级为主实体，子分录的上级为分录 */
    IDataEntityType getParent();
}
