// Stand-in for the host platform: a stored formula, JSON {"expression": "..."}.
package kd.bos.entity.botp;

public class CRFormula {

    public String expression;

    public String getExpression() {
        return expression;
    }
}
