// Stand-in for the host platform: code rules; every entity has one that numbers its objects in turn.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    public static CodeRuleInfo getCodeRule(String entityKey, DynamicObject dataEntity, String orgId) {
        return new CodeRuleInfo();
    }

    /** 每次调用返回实体的下一个编码，如 ocdbd_rebateaccount-000001 */
    public static synchronized String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        String entityKey = dataEntity.getDataEntityType().getName();
        int next = COUNTERS.merge(entityKey, 1, Integer::sum);
        return String.format("%s-%06d", entityKey, next);
    }
}
