// Stand-in for the host platform: which operation types are entity operations.
package kd.bos.entity.operate;

import java.util.Set;

public class OperationTypeCache {

    private static final Set<String> ENTITY_OPERATIONS = Set.of("save", "submit", "unsubmit", "audit", "unaudit", "delete");

    public static boolean isEntityOperation(String operationType) {
        return ENTITY_OPERATIONS.contains(operationType);
    }
}
