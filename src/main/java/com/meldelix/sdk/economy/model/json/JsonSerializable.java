package com.meldelix.sdk.economy.model.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model object that converts itself to JSON. A class whose JSON carries its "class" name also
 * offers a static fromJsonObject(JSONObject), which JsonSerializingHelper finds by reflection.
 */
public interface JsonSerializable {

    JSONObject toJsonObject() throws JSONException;

    /**
     * The text form of toJsonObject; for a purchase, Purchase.fromJsonString reads it back.
     */
    String toJsonString() throws JSONException;
}
