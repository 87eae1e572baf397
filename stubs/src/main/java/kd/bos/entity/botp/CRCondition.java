// Stand-in for the host platform: a stored data condition.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

/**
 * JSON: {"filterCondition":{"filterRow":[{"fieldName":"billno","compareType":"=","value":"X"}]}}.
 * Rows are AND-ed; compareType is a QFilter operator (=, !=, in, not in, is null, like) and an
 * "in" value is a JSON array.
 */
public class CRCondition {

    public FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }
}
