// Stand-in for the host platform: deep copy of a data entity (keeps the pk and the references).
package kd.bos.dataentity.entity;

public class CloneUtils {

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
    }

    public Object clone(IDataEntityBase dataEntity) {
        return ((DynamicObject) dataEntity).copy(false, null);
    }
}
