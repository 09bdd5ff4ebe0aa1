package com.meldelix.sdk.mobileads.expression;

import java.util.Map;

/**
 * A client-targeting rule evaluated against the client's attributes.
 */
public interface Expression {
    /**
     * context maps attribute names to values; true when the client matches.
     */
    boolean evaluate(Map<String, Object> context);
}
