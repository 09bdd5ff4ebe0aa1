package com.meldelix.sdk.economy.model.json;

/**
 * Marks the model classes that take part in JSON serialization; the keys each class writes are
 * named in that class.
 */
public interface JsonSerializingConstants {
}
