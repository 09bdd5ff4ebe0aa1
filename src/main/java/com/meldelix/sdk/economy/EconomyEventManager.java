package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that batches stored tracking events and sends them in one request.
 */
public class EconomyEventManager {

	private static final String LOG_TAG = "EconomyEventManager";
	private static EconomyEventManager mInstance;
	private final Object mEventSendingLock = new Object();
	private boolean isEventTrackingEnabled = true;

	private EconomyEventManager() {
		// An event sender interval of 0 turns off sending for the life of this instance, because
		// the flag is only read here.
		isEventTrackingEnabled = EconomyConfiguration.sharedConfiguration()
				.getGameConfig().eventSenderInterval() != 0;
	}

	/**
	 * Returns the shared instance, creating it on first use (the constructor
	 * is private).
	 * 
	 * @return {@link EconomyEventManager}
	 */
	public synchronized static EconomyEventManager getInstance() {

		if (mInstance == null)
			mInstance = new EconomyEventManager();

		return mInstance;
	}

	/**
	 * An event that fails to serialize goes in as a null element, so the array length always
	 * matches the list.
	 */
	private JSONArray toJSON(List<TrackingEvent> events) {

		JSONArray eventsJSON = new JSONArray();
		for (TrackingEvent event : events) {

			JSONObject eventJSON = toJSON(event);
			eventsJSON.put(eventJSON);
		}
		return eventsJSON;
	}

	private JSONObject toJSON(TrackingEvent event) {

		JSONObject eventJSON = null;
		try {
			eventJSON = event.toJSONObject();

		} catch (JSONException e) {

			EconomyLog.w(LOG_TAG, "Tracking event could not be parsed to JSON");

		}
		return eventJSON;
	}

	/**
	 * Adds the tracking event to the event queue.
	 * 
	 * @param event the event to queue
	 */
	public void addToEventQueue(TrackingEvent event) {
		event.addToEventQueue();
	}

	/**
	 * When called, the event queue will send all the events in one shot to the
	 * server and deletes them if successful. Data is obtained from local
	 * storage.
	 */
	public void sendEventQueue() {
		// Events are read from LocalStorage on every call, so nothing is lost while sending is
		// disabled or after a failure.
		if (!isEventTrackingEnabled)
			return;

		final List<TrackingEvent> events = LocalStorage.getInstance()
				.getEvents();
		if (events.size() > 0) {

			// The lock covers only building and dispatching the request; if the callback runs
			// later, two calls can still send overlapping events.
			synchronized (mEventSendingLock) {
				EconomyLog.i(LOG_TAG, "Event queue sending began");
				JSONArray eventData = toJSON(events);

				RemoteService.getInstance().recordEvents(eventData,
						new RemoteRequestListener() {
							@Override
							public void onSuccess(JSONObject result) {

								// Only the events captured for this batch are removed, so events
								// stored while the request was in flight stay queued.
								LocalStorage.getInstance().removeAllEvents(
										events);
								EconomyLog
										.i(LOG_TAG,
												"Event queue sending ended. Deleting the events");
							}

							@Override
							public void onError(int statusCode,
									String message, JSONObject data) {

								// On error nothing is deleted, so the same events are sent again
								// on the next call.
								EconomyLog
										.i(LOG_TAG,
												"Event queue sending encountered an issue");
							}
						});
			}

		}

	}
}
