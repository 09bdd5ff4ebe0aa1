/*
 * Stores ad events in ZMobileAdsDatabase and keeps the details of the last fullscreen ad
 * impression both in memory and in private SharedPreferences. The impression details live in
 * static fields guarded by a static lock and are read lazily from preferences. Each event method
 * takes mSynchLock, opens the database, marks the transaction successful only when the operation
 * reports the expected result, and closes the database in a finally block. start must run before
 * any event method, because it creates the database and then resets the events.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class DefaultAdLocalStorage implements AdLocalStorage {
    
    private final Object mSynchLock = new Object();
    private static SharedPreferences sSharedPreferences = null;
    private static AdImpressionDetails sLastFullscreenImpressionDetails = null;
    private static Object sImpressionDetailsLock = new Object();
    /**
     * Null before start and after destroy; start creates it again when it is null.
     */
    private ZMobileAdsDatabase mDb;
	
    private static final String IMPRESSION_DETAILS_SHARED_PREFERENCES = "com.meldelix.sdk.mobileads.ImpressionDetails";    
    private static final String IMPRESSION_DETAILS_KEY = "impressionDetails";
    
    /**
     * Returns the cached details; if none are cached, it parses the stored string, and returns
     * null without caching when nothing is stored, so a later call reads preferences again.
     */
    public static AdImpressionDetails getLastFullscreenAdImpressionDetails(Context context) {
        AdImpressionDetails impressionDetails = null;
        synchronized (sImpressionDetailsLock) {
            if (sLastFullscreenImpressionDetails == null ) {
                SharedPreferences sp = getSharedPreferences(context);
                String details = sp.getString(IMPRESSION_DETAILS_KEY, null);
                if ( details == null ) {
                    return impressionDetails;
                }
                
                sLastFullscreenImpressionDetails = new AdImpressionDetails(details);
            }
            
            impressionDetails = sLastFullscreenImpressionDetails;
        }
        
        return impressionDetails;
    }
    
    /**
     * Not synchronized itself; both callers reach it while holding sImpressionDetailsLock.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        if ( sSharedPreferences == null ) {
            sSharedPreferences = context.getSharedPreferences(IMPRESSION_DETAILS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        }
        
        return sSharedPreferences;
    }
    
    /**
     * details must be non-null because its toString is stored; commit writes synchronously while
     * the lock is held.
     */
    public static void setLastFullscreenAdImpressionDetails(Context context, AdImpressionDetails details) {
        synchronized (sImpressionDetailsLock) {
            sLastFullscreenImpressionDetails = details;
            
            SharedPreferences sp = getSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(IMPRESSION_DETAILS_KEY, details.toString());
            editor.commit();
        }
    }

	@Override
	public void addEvent(AdEvent adEvent) {
		// Events that already have an id are skipped; an insert result of -1 leaves the id unset
		// and the transaction unmarked.
		if (adEvent == null || adEvent.getId() != null)
			return;
		
		long id = -1;
		
		synchronized (mSynchLock) {
			try {
				mDb.open();
				id = mDb.insertEvent(adEvent);
				if (id != -1) {
					adEvent.setId(id);
					mDb.setTransactionSuccessful();
				}
			} finally {
				mDb.close();
			}
		}
	}

	@Override
	public void deleteEvents(List<AdEvent> events) {
		synchronized (mSynchLock) {
			try {
				mDb.open();
				int totalDeleted = mDb.deletePendingEvents(events);
				// The transaction is marked successful only when every listed event was deleted;
				// for example, deleting 2 of 3 leaves it unmarked.
				if (totalDeleted == events.size()) {
					mDb.setTransactionSuccessful();
				}
			} finally {
				mDb.close();
			}
		}
	}

	@Override
	public void destroy() {
		mDb = null;
	}

	@Override
	public List<AdEvent> getNonPendingEvents() {
		List<AdEvent> events = null;
		synchronized (mSynchLock) {
			try {
				mDb.open();
				events = mDb.getAllNonPendingEvents();
				mDb.setTransactionSuccessful();
			} finally {
				mDb.close();
			}
		}
		return events; 
	}

	@Override
	public void pause() {}

	@Override
	public void resetAllEvents() { 
		synchronized (mSynchLock) {
			try {
				mDb.open();
				mDb.updatePendingOnEvents(null, false);
				mDb.setTransactionSuccessful();
			} finally {
				mDb.close();
			}
		}
	}

	@Override
	public void resetEvents(List<AdEvent> eventList) {
		// A null list does nothing and never touches the database.
		if (eventList != null) {
			synchronized (mSynchLock) {
				try {
					mDb.open();
					mDb.updatePendingOnEvents(eventList, false);
					mDb.setTransactionSuccessful();
				} finally {
					mDb.close();
				}
			}
		}
	}

	@Override
	public void resume() {}

	@Override
	public void setAdsDelegate(AdsDelegate adsDelegate) {}

	@Override
	public void setEventsPending(List<AdEvent> eventList) {
		if (eventList != null) {
			synchronized (mSynchLock) {
				try {
					mDb.open();
					mDb.updatePendingOnEvents(eventList, true);
					mDb.setTransactionSuccessful();
				} finally {
					mDb.close();
				}
			}
		}
	}

	@Override
	public void start(Context context, AdsDelegate adsDelegate) {
		if (mDb == null) {
			mDb = new ZMobileAdsDatabase(context);
		}
		// Runs on every start, before any other event call.
		resetAllEvents();
	}

	@Override
	public void updateEventAttemptCount(List<AdEvent> events) {
		List<AdEvent> updatedEvents = new ArrayList<AdEvent>(events.size());
		Iterator<AdEvent> iter = events.iterator();
		synchronized (mSynchLock) {
			// Events without an id are inserted through addEvent, which re-enters mSynchLock on
			// the same thread; the rest are updated together. With three events, one of them
			// lacking an id, one is inserted and two are updated in a single open and close.
			while (iter.hasNext()) {
				AdEvent next = iter.next();
				if (next.getId() == null) {
					addEvent(next);
				} else {
					updatedEvents.add(next);
				}
			}
			
			if (!updatedEvents.isEmpty()) {
				try {
					mDb.open();
					long updatedCount = mDb.updateEventAttemptCount(updatedEvents);
					// A zero update count leaves the transaction unmarked.
					if (updatedCount != 0) {
						mDb.setTransactionSuccessful();
					}
				} finally {
					mDb.close();
				}
			}
		}
	}
}
