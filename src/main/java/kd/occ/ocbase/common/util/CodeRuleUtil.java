/*
 * Generates bill numbers from the coding rule configured for an entity. batchCreateNumber looks up
 * the rule once against a new object of that entity, then draws one number per array slot.
 * getCodeRule is the single-number case and takes element 0.
 */
package kd.occ.ocbase.common.util;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 编码规则工具类
 */
public class CodeRuleUtil {
    /**
     * 按实体的编码规则生成一个编码
     *
     * @param entityNumber 实体标识
     * @return 编码
     */
    public static String getCodeRule(String entityNumber) {
        return batchCreateNumber(entityNumber, 1)[0];
    }

    /**
     * 按实体的编码规则批量生成编码
     *
     * @param entityNumber 实体标识
     * @param size         数量
     * @return 编码数组，长度为size
     */
    public static String[] batchCreateNumber(String entityNumber, int size) {
        // The rule lookup needs a data entity of the right type, so a new one is built here.
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dataEntity.getDataEntityType().getName(),
                dataEntity, null);
        // When no rule is configured for the entity, a business exception stops the call before
        // any number is drawn.
        if (codeRule == null) {
            throw new KDBizException(ResManager.loadKDString("请启用编码规则", "CodeRuleUtil_0",
                    "occ-occba-business"));
        }
        // A size of 0 returns an empty array; a negative size throws NegativeArraySizeException.
        String[] numbers = new String[size];
        for (int i = 0; i < size; i++) {
            // The same rule and entity object are passed on every call, one call per number.
            numbers[i] = CodeRuleServiceHelper.getNumber(codeRule, dataEntity);
        }
        return numbers;
    }
}
