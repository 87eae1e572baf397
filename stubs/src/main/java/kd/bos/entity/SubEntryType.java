// Stand-in for the host platform: the row type of a sub-entry (an entry inside an entry row).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class SubEntryType extends EntryType {

    public SubEntryType(String name, IDataEntityType parent) {
        super(name, parent);
    }
}
