/*
 * Keeps per-network social data in memory, keyed by each SNID's ordinal: neighbor id lists, friend
 * lists with the time they were stored, and the times friend requests were sent. One shared
 * instance is created lazily by getSharedInstance, so every caller reads and changes the same
 * collections. Only the neighbor lists reach disk: initNeighbors loads them from a JSON file in
 * the external cache and writeStore replaces that file with whatever is in memory. If writeStore
 * runs before initNeighbors, the file holds only the in-memory lists. Request times and friend
 * lists are never written and last only as long as the instance.
 */
package com.meldelix.sdk.misocial;

import android.content.Context;
import android.util.SparseArray;

import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache data for MiSocial: friends, neighbors and request times. Neighbors are persisted to the external cache.
 */
public class Cache
{
    private static final String TAG = "MiSocialCache";

    private static final String TARGET_BASE = "MiSocialCacheFolder/";
    /**
     * The path is relative and is always paired with FileType.EXTERNAL_CACHE, so reads and writes
     * resolve to the same file.
     */
    private static final String TARGET_NEIGHBORS = TARGET_BASE + "neighbors.txt";

    /**
     * Lazily created by getSharedInstance and kept for the life of the process.
     */
    private static Cache sCache;

    private final Context mContext;
    /**
     * Each SparseArray here is keyed by SNID.ordinal(). The persisted neighbor keys therefore
     * depend on the enum's declaration order.
     */
    private final SparseArray<ArrayList<String>> mNeighborLists = new SparseArray<ArrayList<String>>();
    private final SparseArray<ArrayList<Friend>> mFriendsLists = new SparseArray<ArrayList<Friend>>();
    /**
     * For each network, maps a friend's snuid to the System.currentTimeMillis() value of the last
     * request sent to that friend.
     */
    private final SparseArray<HashMap<String, Long>> mRequestLists = new SparseArray<HashMap<String, Long>>();
    /**
     * Time the friend list for a network was stored; storeFriendData adds or removes it together
     * with the matching mFriendsLists entry.
     */
    private final SparseArray<Long> mFriendsUpdates = new SparseArray<Long>();


    /**
     * Obtained during field initialization, before the constructor body runs, so init can be
     * called on it there.
     */
    private final FileAccess mFileAccess = LocalStorage.INSTANCE.getFileAccessManager();

    private Cache(Context context)
    {
        mContext = context;

        // File access is initialized here so that initNeighbors and writeStore can use it on any
        // instance returned by getSharedInstance.
        mFileAccess.init(mContext);
    }

    /**
     * Not synchronized. The first context passed wins, and contexts from later calls are ignored.
     */
    public static Cache getSharedInstance(Context context)
    {
        
        if (sCache == null)
        {
            sCache = new Cache(context);
        }

        return sCache;
    }

    /**
     * The first call for a network copies the list, so later changes to the caller's list are not
     * seen. Later calls append without removing duplicates: adding [a,b] and then [b,c] leaves
     * [a,b,b,c].
     */
    public void addNeighbors(SNID snID, ArrayList<String> neighborList)
    {
        ArrayList<String> snuids = mNeighborLists.get(snID.ordinal());
        if (snuids == null)
        {
            snuids = new ArrayList<String>(neighborList);
            mNeighborLists.put(snID.ordinal(), snuids);
        }
        else
        {
            snuids.addAll(neighborList);
        }
    }

    /**
     * Returns the live stored list, so changes to it alter the cache. Returns null when no list
     * exists for that network.
     */
    public ArrayList<String> getNeighborsOnNetwork(SNID ofNetwork)
    {
        return mNeighborLists.get(ofNetwork.ordinal());
    }

    /**
     * Replaces the list for each network key found in the file and leaves other networks
     * untouched. On malformed JSON the error is logged, and lists parsed before the failure stay
     * in place.
     */
    public void initNeighbors()
    {
        try
        {
            String json = mFileAccess.readFileText(TARGET_NEIGHBORS, FileAccess.FileType.EXTERNAL_CACHE);
            if (json != null)
            {
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    JSONArray array = jsonObject.getJSONArray(key);
                    ArrayList<String> arrayList = new ArrayList<String>();
                    // Reads the array from last to first, so the list holds the file's entries in
                    // reverse order: a file array [a,b,c] becomes [c,b,a].
                    for (int i = array.length() - 1; i >= 0; --i)
                    {
                        arrayList.add(array.getString(i));
                    }
                    // Keys were written by writeStore as decimal SNID ordinals, so parsing them
                    // back gives the SparseArray key.
                    mNeighborLists.put(Integer.parseInt(key), arrayList);
                }
            }
            Log.e(TAG, "MNeighbors created: " + String.valueOf(mNeighborLists.get(SNID.Facebook.ordinal())));
        }
        catch (JSONException e)
        {
            // Malformed cache
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * A network with no list counts as having no neighbors.
     */
    public boolean isNeighbor(SNID onNetwork, String Snuid)
    {
        ArrayList<String> neighbors = mNeighborLists.get(onNetwork.ordinal());
        return (neighbors != null) ? neighbors.contains(Snuid) : false;
    }

    /**
     * Returns -1 when the network has no request map or the snuid has never been requested.
     * Otherwise it returns the millisecond time stored by storeRequestedFriends.
     */
    public long lastRequestTimeForFriend(SNID sid, String snuid)
    {
        HashMap<String, Long> friendsRequestTimes = mRequestLists.get(sid.ordinal());
        if (friendsRequestTimes != null && friendsRequestTimes.size() >= 1)
        {
            Long requestTime = friendsRequestTimes.get(snuid);
            if (requestTime != null)
            {
                return requestTime;
            }
        }
        return -1;
    }


    /**
     * Returns null rather than an empty list when nothing was requested on the network. Entries
     * follow HashMap key order and carry only the snuid, with a null zid.
     */
    public ArrayList<Friend> recentRequestedFriendsForNetwork(SNID from)
    {
        ArrayList<Friend> output = null;
        HashMap<String, Long> friendsRequestTimes = mRequestLists.get(from.ordinal());
        if (friendsRequestTimes != null && friendsRequestTimes.size() >= 1)
        {
            output = new ArrayList<Friend>(friendsRequestTimes.size());
            for (String snuidKey : friendsRequestTimes.keySet())
            {
                // Null zid, only the snuid is cached
                output.add(new Friend((String)null, snuidKey));
            }
        }

        return output;
    }

    /**
     * The time bound is inclusive. If the stored times are 100 and 200, onOrAfterTime 200 keeps
     * only the second. The result is an empty list, not null, when the map has entries but none
     * pass.
     */
    public ArrayList<Friend> recentRequestedFriendsForNetwork(SNID from, long onOrAfterTime)
    {
        ArrayList<Friend> output = null;
        HashMap<String, Long> friendsRequestTimes = mRequestLists.get(from.ordinal());
        if (friendsRequestTimes != null && friendsRequestTimes.size() >= 1)
        {
            output = new ArrayList<Friend>(friendsRequestTimes.size());
            for (String snuidKey : friendsRequestTimes.keySet())
            {
                if (friendsRequestTimes.get(snuidKey) >= onOrAfterTime)
                {
                    // Null zid, only the snuid is cached
                    output.add(new Friend((String)null, snuidKey));
                }
            }
        }

        return output;
    }

    /**
     * ArrayList.removeAll drops every occurrence of each listed snuid, including duplicates left
     * by addNeighbors. Does nothing for a network with no list.
     */
    public void removeNeighbors(SNID snID, ArrayList<String> snuidList)
    {
        ArrayList<String> snuids = mNeighborLists.get(snID.ordinal());
        if (snuids != null)
        {
            snuids.removeAll(snuidList);
        }
    }

    /**
     * Stores the caller's list itself, not a copy, so the caller's later changes show up in the
     * cache. A null or empty list removes the network's entry.
     */
    public void setNeighbors(SNID snID, ArrayList<String> snuidList)
    {
        if (snuidList == null || snuidList.size() == 0)
        {
            mNeighborLists.remove(snID.ordinal());
        }
        else
        {
            mNeighborLists.put(snID.ordinal(), snuidList);
        }
    }

    /**
     * A null list clears both the friends and their update time. Otherwise the caller's list is
     * stored as is and stamped with the current time.
     */
    public void storeFriendData(SNID forNetwork, ArrayList<Friend> friendFriends)
    {
        if (friendFriends == null)
        {
            mFriendsLists.remove(forNetwork.ordinal());
            mFriendsUpdates.remove(forNetwork.ordinal());
        }
        else
        {
            mFriendsLists.put(forNetwork.ordinal(), friendFriends);
            mFriendsUpdates.put(forNetwork.ordinal(), System.currentTimeMillis());
        }
    }

    /**
     * Every friend in one call gets the same timestamp, and a friend requested again has its older
     * time overwritten. Null or empty input changes nothing, and no empty map is created.
     */
    public void storeRequestedFriends(SNID forNetwork, ArrayList<Friend> friendsRequested)
    {

        if (friendsRequested != null && friendsRequested.size() != 0)
        {
            HashMap<String, Long> friendsRequestTimes = mRequestLists.get(forNetwork.ordinal());
            if (friendsRequestTimes == null)
            {
                friendsRequestTimes = new HashMap<String, Long>(friendsRequested.size());
                mRequestLists.put(forNetwork.ordinal(), friendsRequestTimes);
            }

            long currentTime = System.currentTimeMillis();
            for (Friend friend : friendsRequested)
            {
                friendsRequestTimes.put(friend.mSNUID, currentTime);
            }
        }
    }

    /**
     * Rebuilds one JSON object from all in-memory neighbor lists, keyed by ordinal string, and
     * overwrites the file. A network whose entry fails to convert is logged and left out, but the
     * file is still saved.
     */
    public void writeStore ()
    {
        if (mNeighborLists != null)
        {
            Log.e(TAG, "Writing mNeighborLists to file: " + String.valueOf(mNeighborLists.get(SNID.Facebook.ordinal())));
            // Persist cache on disk
            JSONObject obj = new JSONObject();
            // Walks the entries from the highest index down; each list's own order is kept in its
            // JSONArray.
            for (int i = mNeighborLists.size() - 1; i >= 0; --i)
            {
                try
                {
                    obj.put(Integer.toString(mNeighborLists.keyAt(i)), new JSONArray(mNeighborLists.valueAt(i)));
                    Log.e(TAG, " Created the jsonArray: " + new JSONArray(mNeighborLists.valueAt(i)).toString());
                }
                catch (JSONException e)
                {
                    Log.e(TAG, e.getMessage());
                }
            }

            // save it
            mFileAccess.saveToFile(TARGET_NEIGHBORS, obj.toString(), FileAccess.FileType.EXTERNAL_CACHE);
        }
    }
}
