package com.meldelix.api;

import com.meldelix.core.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationPermissions
{
	private static final String TAG = "PushNotificationPermissions";

	private PushChannelPermissions mGames;
	
	/**
	 * Expects an object shaped {"game": {"game": {...}}}. The outer key is read here and the inner
	 * one by PushChannelPermissions. A missing key is logged and rethrown wrapped in Exception.
	 */
	public PushNotificationPermissions(JSONObject json) throws Exception
	{
		try
		{
			mGames = new PushChannelPermissions(json.getJSONObject("game"));
		}
		catch(JSONException e)
		{
			Log.e(TAG, "Cannot initialize push permissions", e);
			throw new Exception(e);
		}
	}
	
	/**
	 * Get all the game IDs in the dictionary of game permissions
	 * @return a list of game IDs
	 */
	public List<String> getGameIds()
	{
		List<String> gameIds = new ArrayList<String>();
		// The list follows JSONObject key order, which is unspecified.
		for (Iterator<String> iter = mGames.getGame().keys(); iter.hasNext();)
		{
			String id = iter.next();
			gameIds.add(id);
		}
		return gameIds;
	}
	
	/**
	 * Get all the push settings for a given game. 
	 * The returned value is a dictionary where each key is a type of push notification,
	 * identified by a numeric ID, and the value is a Boolean telling whether the user
	 * wants to receive push notifications of that type.
	 * @param gameId A game ID
	 * @return A dictionary of message types and push permissions
	 */
	public Map<Integer, Boolean> getSubscribedMessageTypesForGame(String gameId)
	{
		Map<Integer, Boolean> settings = new java.util.HashMap<Integer, Boolean>();
		try
		{
			JSONObject event = mGames.getGame().getJSONObject(gameId).getJSONObject("event");
			for (Iterator<String> iter = event.keys(); iter.hasNext();)
			{
				String type = iter.next();
				// optString returns "" when "android" is absent, so that type is skipped.
				String channel = event.getJSONObject(type).getJSONObject("channel").optString("android");
				if (channel != null && !channel.isEmpty())
				{
					// Any value other than "off" counts as subscribed. A type key that is not an
					// integer throws NumberFormatException, which is not caught here.
					settings.put(Integer.valueOf(type), channel.equals("off") ? false : true);
				}
			}
		}
		catch(JSONException e)
		{
			Log.e(TAG, "Could not get permissions for game " + gameId, e);
			// A malformed entry makes the whole result empty, not partial.
			settings.clear();
		}
		return settings;
	}
	
	private class PushChannelPermissions
	{
		JSONObject mGame;
		
		public PushChannelPermissions(JSONObject json) throws JSONException
		{
			mGame = json.getJSONObject("game");
		}
		
		public JSONObject getGame()
		{
			return mGame;
		}
	}

}
