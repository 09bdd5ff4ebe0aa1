/*
 * Base for tracking events that share an identifier, an event name, a classification and optional
 * extra data. The constructor keeps a given identifier or makes a random UUID. Subclasses supply
 * queueing, merging and their own JSON form. Two events are equal when identifier, name and
 * classification all match, and the hash uses only the identifier, which equal events always
 * share.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TrackingEvent implements JsonSerializable, JsonSerializingConstants {

	public interface EventName {
		/** String representation of the eventName */
		String toString();
	}
	/**
	 * The only value is PURCHASETRACKING, shown as purchase_tracking; the return after the switch
	 * exists because Java needs a return on every path.
	 */
	public enum Classification {
		PURCHASETRACKING;
		public String toString(){
			switch(this) {
			case PURCHASETRACKING: return "purchase_tracking";
			}
			return "null";
		}
	}

	protected EventName mEventName;

	protected Classification mClassification;

	protected JSONObject mXData;

	protected String mEventIdentifier;
	
	public TrackingEvent(EventName eventName, Classification
			classification, String identifier){
		// If the identifier is null, then a new
		// UUID is generated.
		if (identifier == null){
			mEventIdentifier = generateUUID();
		} else {
			mEventIdentifier = identifier;
		}
		mEventName = eventName;
		mClassification = classification;
	}
	
	/**
	 * Each call gives a new random version 4 UUID string.
	 */
	protected static String generateUUID(){
		return UUID.randomUUID().toString();
	}

	public abstract boolean addToEventQueue();

	public Classification getClassification() {
		return mClassification;
	}
	
	public String getClassificationString() {
		// Throws NullPointerException when the event was built with a null classification;
		// getEventNameString does the same for a null name.
		return mClassification.toString();
	}
	
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof TrackingEvent)) {
			return false;
		} else {
			TrackingEvent anotherTrackingEvent = (TrackingEvent)o;
			return EqualsUtils.areEqual(getIdentifier(), anotherTrackingEvent .getIdentifier()) &&
					EqualsUtils.areEqual(getEventName(), anotherTrackingEvent .getEventName()) &&
					getClassification() == anotherTrackingEvent.getClassification();
		}
	}

	public EventName getEventName() {
		return mEventName;
	}
	
	public String getEventNameString() {
		return mEventName.toString();
	}

	public String getIdentifier() {
		return mEventIdentifier;
	}

	public JSONObject getXData() {
		return mXData;
	}
	
	public int hashCode() {
		return HashCodeUtils.hash(23, getIdentifier());
	}
	
	public abstract boolean mergeEvents(TrackingEvent anEvent);
	
	public abstract JSONObject toJSONObject() throws JSONException;

	/**
	 * Writes only the common fields; a null extra data value leaves the x_data key out, because
	 * org.json's put removes keys set to null.
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("event_id", mEventIdentifier);
		json.put("event_type", mEventName);
		json.put("classification", mClassification);
		json.put("x_data", mXData);
		
		return json;
	}
	
	public String toJsonString() throws JSONException {
		return toJsonObject().toString();
	}
	
}
