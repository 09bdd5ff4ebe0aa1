package com.meldelix.sdk.mobileads.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Combines child expressions with a logical AND, OR or NOT operator.
 */
public class LogicalExpression implements Expression {
    public enum Operator {
        AND,
        OR,
        NOT
    }

    public static final String KEY_FAILING_SECOND_LEVEL_EXPRESSION = "failedExpression";

    private final Operator operator;

    private final List<Expression> childExpressions;

    /**
     * Child entries are kept as given, including nulls, which throw in evaluate and toString.
     */
    private LogicalExpression(Operator expression, Expression... expressions) {
        operator = expression;
        childExpressions = new ArrayList<Expression>(expressions.length);
        for (Expression childExpression : expressions) {
            childExpressions.add(childExpression);
        }
    }

    /**
     * No children, or a null array, gives null instead of an expression.
     */
    public static LogicalExpression and(Expression... expressions) {
        if (expressions == null || expressions.length == 0) {
            return null;
        }
        return new LogicalExpression(Operator.AND, expressions);
    }

    public static LogicalExpression not(Expression expression) {
        if (expression == null) {
            return null;
        }
        return new LogicalExpression(Operator.NOT, expression);
    }

    public static LogicalExpression or(Expression... expressions) {
        if (expressions == null || expressions.length == 0) {
            return null;
        }
        return new LogicalExpression(Operator.OR, expressions);
    }

    /**
     * Evaluates this expression with the provided context. Will traverse through
     * sub expressions based on the type of logical operator for this expression.
     * Will place a key 'failedExpression' in the context if the expression
     * evaluates to false.
     * @return true if this expression evaluates to true
     */
    @Override
    public boolean evaluate(Map<String, Object> context) {
        // Evaluation short-circuits: AND stops at the first false child and OR at the first true
        // one. NOT looks only at its first child.
        boolean ret = false;
        for (Expression expression : childExpressions) {
            boolean rt = expression.evaluate(context);
            // Set the failing expression in the context if we're seeing false for the condition.
            if (operator == Operator.NOT) {
                if (rt) {
                    // A NOT fails when its child passes, so the passing child is reported as the
                    // failure.
                    context.put(KEY_FAILING_SECOND_LEVEL_EXPRESSION, expression.toString());
                } else {
                    ret = true;
                }
                return ret;
            } else if (operator == Operator.AND) {
                if (!rt) {
                    // Nested groups each write the same key, so the failure recorded last, at the
                    // outermost level, wins.
                    context.put(KEY_FAILING_SECOND_LEVEL_EXPRESSION, expression.toString());
                    return ret;
                }
            } else if (operator == Operator.OR) {
                if (rt) {
                    ret = true;
                    return ret;
                }
            }
        }

        // Reached with no child true for OR or no child false for AND. An OR reports itself as a
        // whole; an AND with no children is true.
        if (operator == Operator.OR) {
            context.put(KEY_FAILING_SECOND_LEVEL_EXPRESSION, toString());
        } else {
            ret = true;
        }
        return ret;
    }

    public List<Expression> getChildExpressions() {
        return childExpressions;
    }

    public Object getOperator() {
        return operator;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        // For the not operator, print clause surrounded by NOT (..)
        if (operator == Operator.NOT) {
            sb.append("NOT (");
            // Assumes a NOT always has exactly one child, as not() guarantees.
            sb.append(childExpressions.get(0));
            sb.append(") ");
            return sb.toString();
        }

        // AND and OR clauses are joined by the operator
        for (int i = 0; i < childExpressions.size(); i++) {
            if (i != 0) {
                sb.append(operator);
            }

            // Joined children read like "AND (a == 1.0) OR ..." with the operator before each
            // child after the first.
            sb.append(" (");
            sb.append(childExpressions.get(i));
            sb.append(") ");
        }
        return sb.toString();
    }
}
