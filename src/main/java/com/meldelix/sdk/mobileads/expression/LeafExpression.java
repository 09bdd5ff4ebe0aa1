/*
 * Evaluates one comparison between an attribute looked up in a context map and a fixed operand.
 * The constructor validates its inputs and normalizes the operand into exactly one of three fields
 * (number, list or string), chosen by the operator. evaluate reads the attribute from the context
 * through the same normalize helpers, so both sides are compared in one form: double quotes
 * stripped, lowercased, trimmed, numbers as doubles and json dictionaries unwrapped from "value".
 * If validation failed, all three operand fields stay null and every evaluation returns false.
 */
package com.meldelix.sdk.mobileads.expression;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeafExpression implements Expression {
    /**
     * Used with matches(), so the whole trimmed key must be one word character followed by
     * non-whitespace: "app_version" passes, while "user age" or "-x" fail.
     */
    private static final Pattern ATTRIBUTE_VALIDATION_PATTERN = Pattern.compile("\\w\\S*");
    private static final Pattern LITERAL_DOT_PATTERN
            = Pattern.compile(".", Pattern.LITERAL);
    private static final Pattern LITERAL_STAR_PATTERN
            = Pattern.compile("*", Pattern.LITERAL);
    private static final Pattern LITERAL_QUESTION_PATTERN
            = Pattern.compile("?", Pattern.LITERAL);
    /**
     * Used to remove every double quote from strings before comparison, so "\"US\"" and "us"
     * normalize alike.
     */
    private static final Pattern QUOTES_PATTERN
            = Pattern.compile("\"");

    /**
     * Stored exactly as passed. The constructor picks the operand field from the trimmed operator,
     * but evaluate compares against this stored string.
     */
    private final String operator;
    private final String attributeKey;
    /**
     * At most one of these three is non-null after construction. They are package-private because
     * ExpressionSerializer.toJson reads them to rebuild the operand json.
     */
    String operandString = null;
    Number operandNumber = null;
    List<String> operandList = null;

    /**
     * Creates an instance of the leaf expression with the provided configuration. If it is considered invalid,
     * subsequent calls to evaluate will return false.
     * @param operator operator to use to evaluate values
     * @param attributeKey key from the context used to look up the value to evaluate
     * @param operand value to use to evaluate the expression
     */
    public LeafExpression(String operator, String attributeKey, Object operand) {
        // Assigned before any validation, so getters and toString still show the input when the
        // expression is rejected.
        this.operator = operator;
        this.attributeKey = attributeKey;

        // Each early return below leaves all operand fields null, which makes evaluate return
        // false.
        if (operator == null) {
            return;
        }

        String trimmedOperator = operator.trim();
        if (TextUtils.isEmpty(trimmedOperator) || attributeKey == null) {
            return;
        }

        String trimmedAttrKey = attributeKey.trim();
        if (TextUtils.isEmpty(trimmedAttrKey)
                || operand == null
                || !ATTRIBUTE_VALIDATION_PATTERN.matcher(trimmedAttrKey).matches()) {
            return;
        }

        // Numeric operators get a double operand: for example, operand "\"42\"" is stripped to 42
        // and parsed as 42.0. Note that "==" is numeric here, while "=" falls through to string
        // comparison.
        if (trimmedOperator.equals(">=")
                || trimmedOperator.equals("<=")
                || trimmedOperator.equals("<")
                || trimmedOperator.equals(">")
                || trimmedOperator.equals("==")) {
            // An operand that cannot be parsed as a number leaves operandNumber null, so the
            // expression is invalid.
            operandNumber = normalizeToNumber(operand);
        } else if (trimmedOperator.equals("CONTAIN_ANY")
                || trimmedOperator.equals("CONTAIN_ALL")
                || trimmedOperator.equals("LIKE_ANY")
                || trimmedOperator.equals("IN")) {
            operandList = normalizeToList(operand);
        } else {
            // Every other operator, including "=", "<>", "LIKE", "CONTAIN" and unrecognized ones,
            // takes a single normalized string operand.
            operandString = normalizeToString(operand);
        }
    }

    // Helper functions to fetch attributes from the context in a way that normalizes the strings, numbers and lists consistently
    private List<String> getListFromContext(Map<String, Object> context, String key) {
        // Context values go through the same normalization as operands, so comparisons ignore
        // case, surrounding spaces and double quotes.
        return normalizeToList(context.get(key));
    }

    private Number getNumberFromContext(Map<String, Object> context, String key) {
        return normalizeToNumber(context.get(key));
    }

    private String getStringFromContext(Map<String, Object> context, String key) {
        return normalizeToString(context.get(key));
    }

    /**
     * Returns null rather than an empty list when nothing usable remains, so callers only need a
     * null check.
     */
    private List<String> normalizeToList(Object obj) {
        if (obj == null) {
            return null;
        }

        List<String> list = null;
        if (obj instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray)obj;
            int len = jsonArray.length();
            list = new ArrayList<String>(len);
            for (int i=0; i < len; i++) {
                String item = normalizeToString(jsonArray.opt(i));
                if (item != null) {
                    list.add(item);
                }
            }
        } else if (obj instanceof String) {
            String objString = normalizeToString(obj);
            if (objString != null) {
                // For example, "A, b ,\"c\"" becomes ["a","b","c"]; blank pieces such as the
                // middle of "a,,b" are dropped.
                if (objString.indexOf(',') >= 0) {
                    // A comma-separated string is treated as a list, with each
                    // item normalized and trimmed.
                    String[] stringArray = objString.split(",");
                    list = new ArrayList<String>(stringArray.length);
                    for (int i=0; i < stringArray.length; i++) {
                        String item = normalizeToString(stringArray[i]);
                        if (item != null) {
                            list.add(item);
                        }
                    }
                } else if (objString != null) {
                    // A string without a comma becomes a one-item list, so "us" and "us,ca" are
                    // both usable as lists.
                    list = Collections.singletonList(objString);
                }
            }
        } else if (obj instanceof JSONObject) {
            // Unwrap a value held in a json dictionary.
            list = normalizeToList(((JSONObject)obj).opt("value"));
        } else if (obj instanceof List) {
            // Items that are not a String, Number or JSONObject normalize to null and are skipped.
            List listObj = (List)obj;
            int len = listObj.size();
            list = new ArrayList<String>(len);
            for (int i=0; i < len; i++) {
                String item = normalizeToString(listObj.get(i));
                if (item != null) {
                    list.add(item);
                }
            }
        } else {
            // Coerce other inputs to a single string.
            String objString = normalizeToString(obj);
            if (objString != null) {
                list = Collections.singletonList(objString);
            }
        }

        // An empty result is collapsed to null, so an operand list with no usable items
        // invalidates the expression.
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list;
    }

    private Number normalizeToNumber(Object obj) {
        Number number = null;
        if (obj instanceof Number) {
            // Every number is converted to a Double, so an Integer 3 and a Double 3.0 compare as
            // equal through doubleValue.
            number = ((Number)obj).doubleValue();
        } else if (obj instanceof JSONObject) {
            // In the event someone wraps the value in a json dictionary, extract and normalize
            // it again.
            number = normalizeToNumber(((JSONObject)obj).opt("value"));
        } else if (obj instanceof String) {
            // The string is normalized before parsing, so "\" 7 \"" yields 7.0; text that does not
            // parse yields null.
            String str = normalizeToString(obj);
            if (str != null) {
                try {
                    number = Double.valueOf(str);
                } catch (NumberFormatException ex) {
                    number = null;
                }
            }
        } else {
            number = null;
        }
        return number;
    }

    private String normalizeToString(Object obj) {
        String str = null;
        if (obj instanceof Number) {
            // Numbers keep their own text form: Integer 3 gives "3", but Double 3.0 gives "3.0",
            // so string operators can see these as different.
            str =  String.valueOf(obj);
        } else if (obj instanceof String) {
            // For example, "\"Hello World\" " becomes "hello world".
            str = QUOTES_PATTERN
                    .matcher(((String) obj))
                    .replaceAll("")
                    .toLowerCase(Locale.US)
                    .trim();
        } else if (obj instanceof JSONObject) {
            // In the event someone wraps the value in a json dictionary, extract and normalize
            // it again.
            str = normalizeToString(((JSONObject)obj).opt("value"));
        }
        // Blank results and unsupported types such as Boolean come back as null, which callers
        // treat as a missing value.
        return TextUtils.isEmpty(str) ? null : str;
    }

    /**
     * Turns a wildcard into a regex: "*" becomes ".*" and "?" becomes ".". The dot step runs
     * first, so it only sees dots from the wildcard itself and not those inserted for "*" and "?";
     * for example, "ab*" becomes "ab.*".
     */
    private String prepareRegex(String regexValue) {
        return LITERAL_QUESTION_PATTERN.matcher(
                LITERAL_STAR_PATTERN.matcher(
                        LITERAL_DOT_PATTERN
                                .matcher(regexValue)
                                .replaceAll("\\.")
                ).replaceAll(".*")
        ).replaceAll(".");
    }

    /**
     * Pattern.matches requires the whole value to match, so "ab*" matches "abc" but not "xabc". A
     * wildcard that forms an invalid regex gives false instead of throwing.
     */
    private boolean matchesWildcard(String wildcard, String value) {
        try {
            return Pattern.matches(prepareRegex(wildcard), value);
        } catch (PatternSyntaxException ex) {
            return false;
        }
    }

    @Override
    public boolean evaluate(Map<String, Object> context) {
        // The value of the attribute key in the context is compared against the
        // operand using the operator. An expression that refers to a value missing
        // from the context always fails.

        if (operandString == null && operandNumber == null && operandList == null) {
            // All three operand fields are null only when the constructor rejected its input.
            return false;
        }

        if (context == null) {
            return false;
        }

        // Numeric equality on doubles: a context value of "5" or Integer 5 becomes 5.0 and equals
        // an operand of 5.0.
        if (operator.equals("==")) {
            Number value = getNumberFromContext(context, attributeKey);
            // When the stored operator is exactly "==", the constructor chose the numeric field,
            // so operandNumber is non-null here.
            return value != null && value.doubleValue() == operandNumber.doubleValue();
        }

        if (operator.equals("=")) {
            String value = getStringFromContext(context, attributeKey);
            // Both sides are lowercased and trimmed, so "US" equals "us".
            return value != null && value.equals(operandString);
        } else if (operator.equals("<>")) {
            String value = getStringFromContext(context, attributeKey);
            // A missing attribute gives false, not true, even though it does not equal the
            // operand.
            return value != null && !value.equals(operandString);
        } else if (operator.equals(">=")) {
            Number value = getNumberFromContext(context, attributeKey);
            return value != null && value.doubleValue() >= operandNumber.doubleValue();
        } else if (operator.equals("<=")) {
            Number value = getNumberFromContext(context, attributeKey);
            return value != null && value.doubleValue() <= operandNumber.doubleValue();
        } else if (operator.equals(">")) {
            Number value = getNumberFromContext(context, attributeKey);
            return value != null && value.doubleValue() > operandNumber.doubleValue();
        } else if (operator.equals("<")) {
            Number value = getNumberFromContext(context, attributeKey);
            return value != null && value.doubleValue() < operandNumber.doubleValue();
        } else if (operator.equals("LIKE")) {
            String regexValue = getStringFromContext(context, attributeKey);
            // The operand is the wildcard pattern and the context value is the text being matched.
            return regexValue != null && matchesWildcard(operandString, regexValue);
        } else if (operator.equals("LIKE_ANY")) {
            String regexValue = getStringFromContext(context, attributeKey);
            if (regexValue == null) {
                return false;
            }

            for (String operand : operandList) {
                if (matchesWildcard(operand, regexValue)) {
                    return true;
                }
            }

            return false;
        } else if (operator.equals("IN")) {
            // Exact match against any item: an operand "us, ca" becomes ["us","ca"], so a context
            // value "CA" matches.
            String regexValue = getStringFromContext(context, attributeKey);
            if (regexValue == null) {
                return false;
            }

            for (String operand : operandList) {
                if (regexValue.equals(operand)) {
                    return true;
                }
            }

            return false;
        } else if (operator.equals("CONTAIN")) {
            String value = getStringFromContext(context, attributeKey);
            // Substring test on the normalized value: "premium_user" contains the operand
            // "premium".
            return value != null && value.contains(operandString);

        } else if (operator.equals("CONTAIN_ANY")) {
            // The context value is normalized to a list, so a comma-separated string like "a,b" or
            // a JSONArray both work; one shared item is enough.
            List<String> locationList = getListFromContext(context, attributeKey);
            if (locationList == null) {
                return false;
            }

            for (String operand : operandList) {
                if (locationList.contains(operand)) {
                    return true;
                }
            }
            return false;
        } else if (operator.equals("CONTAIN_ALL")) {
            List<String> locationList = getListFromContext(context, attributeKey);
            // True only if every operand item appears in the context list; for example, the
            // context "a,b,c" passes the operand ["a","c"].
            return locationList != null && locationList.containsAll(operandList);
        } else if (operator.equals("AT_LEAST_OF_VERSION")) {
            // Version comparison is not supported.
            return false;
        }

        // Operators not handled above evaluate to false even when the operand was stored.
        return false;
    }

    public Object getAttributeKey() {
        return attributeKey;
    }

    public Object getOperator() {
        return operator;
    }

    /**
     * Produces "key operator operand", for example "age >= 18.0"; a rejected expression prints its
     * operand as "null". LogicalExpression stores this text under failedExpression.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(attributeKey);
        sb.append(" ");
        sb.append(operator);
        sb.append(" ");
        if (operandNumber != null) {
            sb.append(operandNumber);
        } else if (operandList != null) {
            sb.append(operandList);
        } else {
            sb.append(operandString);
        }
        return sb.toString();
    }
}
