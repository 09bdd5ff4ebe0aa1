package com.meldelix.sdk.mobileads.expression;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts expressions to and from their json representation.
 */
public class ExpressionSerializer {

    /**
     * Accepts json in the format delivered by the MobileAds server and creates a native data
     * structure.
     * @param json json representation of the expression
     * @return an expression representation of the incoming json
     */
    public static Expression fromJson(JSONObject json) {
        // Null or empty json yields a null expression rather than an error.
        if (json == null || json.length() == 0) {
            return null;
        }

        try {
            // An object without "association" is a leaf or a negated leaf; one with it is a group
            // of "rules".
            String logicalOperator = json.optString("association", null);
            if (logicalOperator == null) {
                String operator = json.getString("operator");
                // A leaf operator prefixed with NOT, such as "NOT LIKE", is rewritten in place to
                // "LIKE" and wrapped in a NOT; this mutates the caller's json.
                if (operator.startsWith("NOT")) {
                    json.put("operator", operator.substring(3).trim());
                    return LogicalExpression.not(fromJson(json));
                } else {
                    // The operand may be wrapped as {"value": x} or given directly; an operand
                    // array is passed through as is.
                    JSONObject operandDictionary = json.optJSONObject("operand");
                    Object operand;
                    if (operandDictionary != null) {
                        operand = operandDictionary.opt("value");
                    } else {
                        operand = json.opt("operand");
                    }

                    return new LeafExpression(operator, json.getString("attribute"), operand);
                }
            } else {
                // A missing "rules" array throws and becomes an IllegalArgumentException; an empty
                // one yields null.
                JSONArray expressions = json.getJSONArray("rules");
                if (expressions.length() == 0) {
                    return null;
                }

                // valueOf is case sensitive and throws IllegalArgumentException for anything other
                // than AND, OR or NOT.
                LogicalExpression.Operator expressionOperator = LogicalExpression.Operator.valueOf(logicalOperator);

                // Handle corner case first, 'not' only gets first node
                if (expressionOperator == LogicalExpression.Operator.NOT) {
                    // Only the first rule is used under NOT; any further rules are ignored.
                    return LogicalExpression.not(fromJson(expressions.getJSONObject(0)));
                } else {
                    Expression[] childExpressions = new Expression[expressions.length()];

                    for (int i = 0; i < expressions.length(); i++) {
                        JSONObject child = expressions.getJSONObject(i);
                        // A child that parses to null stays in the array as a null entry.
                        childExpressions[i] = fromJson(child);
                    }

                    if (expressionOperator == LogicalExpression.Operator.OR) {
                        return LogicalExpression.or(childExpressions);
                    } else {
                        return LogicalExpression.and(childExpressions);
                    }
                }
            }
        } catch (JSONException jex) {
            // Wrap this in an exception so we don't have to handle it throughout the code.
            throw new IllegalArgumentException(
                    "Got json that could not be parsed as an expression: " + json, jex);
        }
    }

    /**
     * Returns a json representation of the expression that matches the format produced by the
     * server.
     * @param expression expression to represent as json
     * @return json representation of the expression
     */
    public static JSONObject toJson(Expression expression) {
        // Produces the same shape fromJson reads, though a negated leaf is written as a NOT group
        // rather than a "NOT" operator prefix.
        if (expression == null) {
            return null;
        }

        try {
            if (expression instanceof LeafExpression) {
                LeafExpression leafExpression = (LeafExpression)expression;
                JSONObject json = new JSONObject();
                json.put("operator", leafExpression.getOperator());
                json.put("attribute", leafExpression.getAttributeKey());

                // We should have a single operand of one of the types here, each nested
                // under a "value" key.
                if (leafExpression.operandList != null) {
                    JSONArray operandArray = new JSONArray();
                    for (String value : leafExpression.operandList) {
                        JSONObject operandHash = new JSONObject();
                        operandHash.put("value", value);
                        operandArray.put(operandHash);
                    }
                    json.put("operand", operandArray);
                } else if (leafExpression.operandString != null) {
                    JSONObject operandHash = new JSONObject();
                    operandHash.put("value", leafExpression.operandString);
                    json.put("operand", operandHash);
                } else if (leafExpression.operandNumber != null) {
                    JSONObject operandHash = new JSONObject();
                    operandHash.put("value", leafExpression.operandNumber);
                    json.put("operand", operandHash);
                }
                return json;
            } else if (expression instanceof LogicalExpression) {
                LogicalExpression logicalExpression = (LogicalExpression)expression;
                JSONObject json = new JSONObject();
                json.put("association", logicalExpression.getOperator().toString());
                JSONArray rulesArray = new JSONArray();
                for (Expression child : logicalExpression.getChildExpressions()) {
                    // A null child is written as a null element in the rules array.
                    rulesArray.put(toJson(child));
                }
                json.put("rules", rulesArray);
                return json;
            } else {
                // Unknown expression type, return null.
                return null;
            }
        } catch (JSONException jex) {
            // An operand that couldn't be wrapped into json is serialized as null.
            return null;
        }
    }
}
