package com.meldelix.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profiles {

    private static final String TAG = Profiles.class.getSimpleName();

    private static final String GET_PROFILES = "profile.get";
    private static final String SET_PROFILES = "profile.set";
    private static final String FLAG_PROFILES = "profile.flag";

    /** constants */
    private static final String PARAM_ZIDS = "zids";
    private static final String PARAM_ZID = "zid";
    private static final String PARAM_FIELDS = "fields";
    private static final String PARAM_DATA = "data";
    /**
     * These names are sent as the fields filter by getAllFields. They match the ProfileField keys
     * except locationName and zid, which are not requested.
     */
    private static final String[] ALL_FIELDS = new String[] {
            "firstName",
            "lastName",
            "privacy",
            "lastUpdate",
            "image",
            "imageId",
            "location",
            "gender",
            "birthday",
            "imageLock",
            "textLock",
            "locale",
            "username",
            "phone"
    };

    private final Context mContext;
    private static Profiles mProfiles;

    /**
     * Constructor.
     * @param context The context used for sessions and requests
     */
    private Profiles(Context context) {
        mContext = context;
    }

    /**
     * Returns a singleton instance of the {@link Profiles} class.
     * @param context Reference to the context for this instance.
     * @return Profiles instance
     */
    public static synchronized Profiles getSharedInstance(Context context) {
        // Only the first call creates the instance; later contexts are ignored. The application
        // context is kept so the singleton does not hold on to an activity.
        if (mProfiles == null) {
            mProfiles = new Profiles(context.getApplicationContext());
        }
        return mProfiles;
    }

    /**
     * Helper method that encapsulates the boiler-plate logic to send a DAPI request through
     * the ConnectionManager.
     * @param snid The SNID object
     * @param serviceName The DAPI service name that is used in the DAPI call
     * @param params The JSON data to be used in the DAPI call
     * @param listener Response listener we should report back to upon completion of the request
     * @throws InvalidParameterException if there is no user session for the given snid
     */
    private void executeDapiCall(SocialUtil.SNID snid, String serviceName, JSONObject params,
            ResponseListener<DAPIResponse> listener) throws InvalidParameterException, IllegalStateException {
        // The session must exist for this snid before any request goes out; the resulting
        // exception reaches the public caller directly and is not turned into a listener error.
        UserSession userSession = UserSessionManager.getInstance(mContext).getSession(snid);
        if (userSession == null) {
            throw new InvalidParameterException("User session is null. Not a valid snid: " + snid);
        }

        Log.d(TAG, params.toString());
        Log.d(TAG, serviceName);

        DAPIRequest dapiRequest = new DAPIRequest("https://api.service.example/", serviceName,
                params.toString(), userSession.mAppId, snid, userSession.getDapiToken(),
                userSession.getDapiUser(), listener);
        // The connection manager is initialised with the context before every request, so the
        // request can be sent even if nothing else has set it up.
        ConnectionManager.INSTANCE.init(mContext);
        // The request runs asynchronously; the result arrives through the listener passed to the
        // DAPIRequest.
        ConnectionManager.INSTANCE.executeRequest(dapiRequest, null);
    }

    /**
     * Calls the flag profiles service to report the zids as spam to DAPI
     * @param snid The SNID object
     * @param flaggerZid The zid of the user that's flagging the zids
     * @param flaggees The json array of the zids that are being flagged
     * @param listener A SocialResponseListener object that will be notified of the response
     */
    public void flag(SocialUtil.SNID snid, String flaggerZid, JSONArray flaggees,
            SocialUtil.SocialResponseListener<Boolean> listener) {
        final JSONObject params = new JSONObject();

        try {
            params.put(PARAM_ZID, flaggerZid);
            params.put(PARAM_DATA, flaggees);

            // Errors from the response are reported to the caller with the code given here,
            // whatever the server returned.
            executeDapiCall(snid, FLAG_PROFILES, params, new UpdateProfilesResponseHandler(listener,
                    429));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create Flag Profiles Request", e);
            // JSON building errors are reported through the listener with the same code that
            // response failures use.
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Calls the Profile Get service to retrieve profile details from the DAPI service regarding
     * a Meldelix ID
     * @param snid The SNID object
     * @param zids The json array of profiles to get from DAPI
     * @param fields The json array of fields associated with the given zid
     * @param listener A SocialReponseListener object that will be notified of the response
     * @throws InvalidParameterException If no zids were given or the user session object was not valid
     */
    public void get(SocialUtil.SNID snid, JSONArray zids, JSONArray fields,
            SocialUtil.SocialResponseListener<GetProfileResponse> listener)
            throws InvalidParameterException {
        // Rejected before any request is built, so the listener is never called for an empty or
        // null zid list.
        if (zids == null || zids.length() == 0) {
            throw new InvalidParameterException("Need zids to retrieve profiles for");
        }

        final JSONObject params = new JSONObject();

        try {
            params.put(PARAM_ZIDS, zids);
            // Without a fields array the request carries no filter; getAllFields sends every name
            // in ALL_FIELDS instead.
            if (fields != null) {
                // apply filters when requested
                params.put(PARAM_FIELDS, fields);
            }

            executeDapiCall(snid, GET_PROFILES, params, new GetProfilesResponseHandler(
                listener, 429));

        } catch (JSONException e) {
            Log.e(TAG, "Unable to create Get Profiles Request", e);
            // Same error code as the response handler uses, so the caller sees one code for both
            // request and response failures.
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * Calls the Profile Get service to retrieve profile details from the DAPI service. This
     * method retrieves <em>all</em> possible profile fields.
     * @param snid The SNID object
     * @param zids The json array of profiles to get from DAPI
     * @param listener A SocialReponseListener object that will be notified of the response
     * @throws InvalidParameterException If no zids were given or the user session object was not valid
     */
    public void getAllFields(SocialUtil.SNID snid, JSONArray zids,
            SocialUtil.SocialResponseListener<GetProfileResponse> listener) throws InvalidParameterException {
        // The array is rebuilt on each call from ALL_FIELDS, so adding a name there adds it to
        // every all-fields request.
        JSONArray fields = new JSONArray();
        for (int i = 0; i < ALL_FIELDS.length; i++) {
            fields.put(ALL_FIELDS[i]);
        }
        get(snid, zids, fields, listener);
    }

    /**
     * Calls the Profile Set service to set profile details associated with this session's user
     * @param snid The SNID object
     * @param zid The zid whose profile is being set
     * @param profile The profile object
     * @param includeEmptyFields A boolean to determine whether fields without values should be sent
     *            to the DAPI server.
     * @param listener A SocialReponseListener object that will be notified of the response
     * @throws InvalidParameterException If the user session object was not valid or the profile
     *             object is null
     */
    public void set(SocialUtil.SNID snid, String zid, Profile profile, boolean includeEmptyFields,
            SocialUtil.SocialResponseListener<Boolean> listener) throws InvalidParameterException {
        // A null profile is rejected before any conversion, and a conversion failure is also
        // rethrown as InvalidParameterException, so this overload never reports JSON errors
        // through the listener.
        if (profile == null) {
            throw new InvalidParameterException("Profile object is null");
        }
        JSONObject profileObj;
        try {
            profileObj = Profile.toJSONObject(profile, includeEmptyFields);
            set(snid, zid, profileObj, listener);
        } catch (JSONException e) {
            throw new InvalidParameterException("Failed to convert profile object to json");
        }
    }

    /**
     * Calls the Profile Set service to set profile details associated with this session's user
     * @param snid The SNID object
     * @param zid A zid can be specified but leaving null will set it for the current logged in user
     * @param fields The json object representation of the Profile object
     * @param listener A SocialReponseListener object that will be notified of the response
     * @throws InvalidParameterException If there is no user session for the given snid
     */
    public void set(SocialUtil.SNID snid, String zid, JSONObject fields,
            SocialUtil.SocialResponseListener<Boolean> listener) {
        final JSONObject params = new JSONObject();

        try {
            // A null or empty zid is left out of the request, which targets the logged-in user of
            // the session.
            if (zid != null && zid.length() > 0) {
                params.put(PARAM_ZID, zid);
            }
            // The fields object is sent as given; put does not check which keys it holds.
            params.put(PARAM_FIELDS, fields);
            executeDapiCall(snid, SET_PROFILES, params, new UpdateProfilesResponseHandler(listener,
                    429));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to create Set Profiles Request", e);
            // JSON building errors are reported through the listener rather than thrown.
            listener.onError(429, e.getMessage());
        }
    }

    /**
     * The response container class for the Get Profile API call
     */
    public class GetProfileResponse {
        public Map<String, Profile> mProfile = new HashMap<String, Profile>();

        /**
         * Adds a zid to the map.
         * @param zid A String object that should contain the ID of the user in
         *            S2S format.
         * @param profile The profile associated with the given zid param
         */
        public void add(String zid, Profile profile) {
            mProfile.put(zid, profile);
        }

        /**
         * @param zid A String object that should contain the ID of the user in
         *            S2S format.
         * @return The profile object associated with the given zid param,
         *         <code>null</code> if not found
         */
        public Profile get(String zid) {
            return mProfile.get(zid);
        }

        /**
         * Each key represents a zid
         * @return Set<String> object that contains each key
         */
        public Set<String> getKeys() {
            return mProfile.keySet();
        }

        @Override
        public String toString() {
            return mProfile.toString();
        }
    }

    /**
     * The profile class for a particular meldelix player id
     */
    public static class Profile {
        private final String mZid;

        private String mFirstName;

        private String mLastName;

        private UserPrivacy mPrivacy;

        private String mLastUpdate;

        private String mImage;

        private String mImageId;

        private String mLocation;

        private String mGender;

        private String mBirthday;

        private String mImageLock;

        private String mTextLock;

        private String mUserName;

        private String mPhone;

        // Not actually retrieved from API Call
        private String mLocationName;

        /**
         * Constructor.
         * @param zid The zid of the given profile
         * @param firstName first name of the profiled player
         * @param lastName last name of the profiled player
         * @param privacy User privacy settings
         * @param lastUpdate Time of last update to the profile
         * @param image A URL pointing to the location of the image
         * @param imageId An ID of the profiled players profile image
         * @param location Latitude and LongitudeString of the profiled player
         * @param locationName Readable name of the location, may be null
         * @param gender Gender of the profiled player
         * @param birthday Birthday of the profiled player
         * @param imageLock Whether or not the player has chosen to lock their
         *            profile image
         * @param textLock Whether or not the player has chosen to lock their
         *            first and last name
         * @param userName Username of the profiled player
         * @param phone Phone number of the profiled player
         */
        public Profile(String zid, String firstName, String lastName, UserPrivacy privacy,
                String lastUpdate, String image, String imageId, String location,
                String locationName, String gender, String birthday, String imageLock,
                String textLock, String userName, String phone) {
            mZid = zid;
            mFirstName = firstName;
            mLastName = lastName;
            mPrivacy = privacy;
            mLastUpdate = lastUpdate;
            mImage = image;
            mImageId = imageId;
            mLocation = location;
            mGender = gender;
            mBirthday = birthday;
            mImageLock = imageLock;
            mTextLock = textLock;
            mUserName = userName;
            mPhone = phone;
            // A null location name leaves the field at its default null, so the result is the same
            // as assigning it directly.
            if (locationName != null) {
                mLocationName = locationName;
            }
        }

        /**
         * Creates a Profile object from the given json object representing a player profile
         * @param zid The zid of the profile
         * @param jsonObj The json object containing the profile parsed by the DAPI call
         * @return The instantiated Profile object
         */
        public static Profile fromJSONObject(String zid, JSONObject jsonObj) {
            // The privacy object is always built, even when the key is absent, so getPrivacy()
            // after parsing is not null; opt returns null for a missing key and that null is what
            // the UserPrivacy constructor receives.
            UserPrivacy userPrivacy = new UserPrivacy((JSONObject) jsonObj.opt(
                    ProfileField.Privacy.getKey()));

            // The missing-key default is null rather than "", so a field the server did not send
            // stays null and is left out by toJSONObject(profile, false). The location name is
            // always null here because it is not part of the response; setLocationName fills it
            // later.
            return new Profile(zid, jsonObj.optString(ProfileField.FirstName.getKey(), null),
                    jsonObj.optString(ProfileField.LastName.getKey(), null), userPrivacy,
                    jsonObj.optString(ProfileField.LastUpdate.getKey(), null),
                    jsonObj.optString(ProfileField.Image.getKey(), null),
                    jsonObj.optString(ProfileField.ImageId.getKey(), null),
                    jsonObj.optString(ProfileField.Location.getKey(), null),
                    null,
                    jsonObj.optString(ProfileField.Gender.getKey(), null),
                    jsonObj.optString(ProfileField.Birthday.getKey(), null),
                    jsonObj.optString(ProfileField.ImageLock.getKey(), null),
                    jsonObj.optString(ProfileField.TextLock.getKey(), null),
                    jsonObj.optString(ProfileField.UserName.getKey(), null),
                    jsonObj.optString(ProfileField.Phone.getKey(), null));
        }

        /**
         * Returns a json object representation of the given Profile object.
         * Inserts empty strings for keys if empty fields are allowed
         * @param profile The given Profile object
         * @param allowEmptyFields A boolean to describe whether empty field
         *            keys should have be inserted with empty string values
         * @return a JSONObject object
         * @throws JSONException When errors occur adding key/values to the object
         */
        public static JSONObject toJSONObject(Profile profile, boolean allowEmptyFields)
                throws JSONException {
            JSONObject jsonObj = new JSONObject();

            // With empty fields allowed every listed key is sent, and a null value becomes "".
            // Without them a null field is left out, so the server only receives keys that have
            // values. Neither branch writes the zid, phone or location name.
            if (allowEmptyFields) {
                jsonObj.put(ProfileField.FirstName.getKey(),
                        profile.getFirstName() != null ? profile.getFirstName() : "");
                jsonObj.put(ProfileField.LastName.getKey(),
                        profile.getLastName() != null ? profile.getLastName() : "");
                // Privacy is sent as its getValue() result, not as the UserPrivacy object itself.
                jsonObj.put(ProfileField.Privacy.getKey(),
                        profile.getPrivacy() != null ? profile.getPrivacy().getValue() : "");
                jsonObj.put(ProfileField.LastUpdate.getKey(),
                        profile.getLastUpdate() != null ? profile.getLastUpdate() : "");
                jsonObj.put(ProfileField.Image.getKey(),
                        profile.getImage() != null ? profile.getImage() : "");
                jsonObj.put(ProfileField.ImageId.getKey(),
                        profile.getImageId() != null ? profile.getImageId() : "");
                jsonObj.put(ProfileField.Location.getKey(),
                        profile.getLocation() != null ? profile.getLocation() : "");
                jsonObj.put(ProfileField.Gender.getKey(),
                        profile.getGender() != null ? profile.getGender() : "");
                jsonObj.put(ProfileField.Birthday.getKey(),
                        profile.getBirthday() != null ? profile.getBirthday() : "");
                jsonObj.put(ProfileField.ImageLock.getKey(),
                        profile.getImageLock() != null ? profile.getImageLock() : "");
                jsonObj.put(ProfileField.TextLock.getKey(),
                        profile.getTextLock() != null ? profile.getTextLock() : "");
                jsonObj.put(ProfileField.UserName.getKey(),
                        profile.getUserName() != null ? profile.getUserName() : "");
            } else {
                if (profile.getFirstName() != null) {
                    jsonObj.put(ProfileField.FirstName.getKey(), profile.getFirstName());
                }
                if (profile.getLastName() != null) {
                    jsonObj.put(ProfileField.LastName.getKey(), profile.getLastName());
                }
                if (profile.getPrivacy() != null) {
                    jsonObj.put(ProfileField.Privacy.getKey(), profile.getPrivacy().getValue());
                }
                if (profile.getLastUpdate() != null) {
                    jsonObj.put(ProfileField.LastUpdate.getKey(), profile.getLastUpdate());
                }
                if (profile.getImage() != null) {
                    jsonObj.put(ProfileField.Image.getKey(), profile.getImage());
                }
                if (profile.getImageId() != null) {
                    jsonObj.put(ProfileField.ImageId.getKey(), profile.getImageId());
                }
                if (profile.getLocation() != null) {
                    jsonObj.put(ProfileField.Location.getKey(), profile.getLocation());
                }
                if (profile.getGender() != null) {
                    jsonObj.put(ProfileField.Gender.getKey(), profile.getGender());
                }
                if (profile.getBirthday() != null) {
                    jsonObj.put(ProfileField.Birthday.getKey(), profile.getBirthday());
                }
                if (profile.getImageLock() != null) {
                    jsonObj.put(ProfileField.ImageLock.getKey(), profile.getImageLock());
                }
                if (profile.getTextLock() != null) {
                    jsonObj.put(ProfileField.TextLock.getKey(), profile.getTextLock());
                }
                if (profile.getUserName() != null) {
                    jsonObj.put(ProfileField.UserName.getKey(), profile.getUserName());
                }
            }

            return jsonObj;
        }

        public String getBirthday() {
            return mBirthday;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getGender() {
            return mGender;
        }

        public String getImage() {
            return mImage;
        }

        public String getImageId() {
            return mImageId;
        }

        public String getImageLock() {
            return mImageLock;
        }

        public String getLastName() {
            return mLastName;
        }

        public String getLastUpdate() {
            return mLastUpdate;
        }

        public String getLocation() {
            return mLocation;
        }

        public String getLocationName() {
            return mLocationName;
        }

        public String getPhone() {
            return mPhone;
        }

        public UserPrivacy getPrivacy() {
            return mPrivacy;
        }

        public String getTextLock() {
            return mTextLock;
        }

        public String getUserName() {
            return mUserName;
        }

        public String getZid() {
            return mZid;
        }

        public void setBirthday(String birthday) {
            mBirthday = birthday;
        }

        public void setFirstName(String firstName) {
            mFirstName = firstName;
        }

        public void setGender(String gender) {
            mGender = gender;
        }

        public void setImage(String image) {
            mImage = image;
        }

        public void setImageId(String id) {
            mImageId = id;
        }

        public void setImageLock(String imageLock) {
            mImageLock = imageLock;
        }

        public void setLastName(String lastName) {
            mLastName = lastName;
        }

        public void setLastUpdate(String lastUpdate) {
            mLastUpdate = lastUpdate;
        }

        public void setLocation(String location) {
            mLocation = location;
        }

        /**
         * Sets the location name based on the geo location stored in the profile.
         * Left unchanged if there was an error or no location name can be found.
         * NOTE: This is synchronous
         * @param context The application context
         */
        public void setLocationName(Context context) {
            // The stored location is read as "latitude,longitude". For example, "37.5,-122.25"
            // splits into latitude 37.5 and longitude -122.25. Without a location the name is left
            // unchanged.
            if (mLocation != null) {
                String[] latlng = getLocation().split(",");
                double latitude = Double.parseDouble(latlng[0]);
                double longitude = Double.parseDouble(latlng[1]);

                // The Geocoder lookup blocks the calling thread, so this method belongs off the
                // main thread.
                Geocoder gc = new Geocoder(context);
                try {
                    // Only the best match is requested, so at most one address is examined.
                    List<Address> addresses = gc.getFromLocation(latitude, longitude, 1);
                    if (!addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        // For a United States address the name is the second address line with the
                        // postal code text removed; for any other country it is just the country
                        // name.
                        if (address.getCountryName().equals("United States")) {
                            String postalCode = address.getPostalCode();
                            String state = address.getAddressLine(1);
                            if (state != null) {
                                if (postalCode != null) {
                                    state = state.replace(postalCode, "");
                                }
                                mLocationName = state;
                            }
                        } else {
                            mLocationName = address.getCountryName();
                        }
                    }
                } catch (IOException e) {
                    //fail silently
                    e.printStackTrace();
                }
            }
        }

        public void setPhone(String phone) {
            mPhone = phone;
        }

        public void setPrivacy(UserPrivacy privacy) {
            mPrivacy = privacy;
        }

        public void setTextLock(String textLock) {
            mTextLock = textLock;
        }

        public void setUserName(String userName) {
            mUserName = userName;
        }

        @Override
        public String toString() {
            StringBuffer strBuff = new StringBuffer();
            strBuff.append('{');
            strBuff.append(ProfileField.Zid.getKey()).append('=').append(mZid).append(',');
            strBuff.append(ProfileField.FirstName.getKey()).append('=').append(mFirstName)
                    .append(',');
            strBuff.append(ProfileField.LastName.getKey()).append('=').append(mLastName)
                    .append(',');
            strBuff.append(ProfileField.Privacy.getKey()).append('=').append(mPrivacy).append(',');
            strBuff.append(ProfileField.LastUpdate.getKey()).append('=').append(mLastUpdate)
                    .append(',');
            strBuff.append(ProfileField.Image.getKey()).append('=').append(mImage).append(',');
            strBuff.append(ProfileField.ImageId.getKey()).append('=').append(mImageId).append(',');
            strBuff.append(ProfileField.Location.getKey()).append('=').append(mLocation)
                    .append(',');
            strBuff.append(ProfileField.Gender.getKey()).append('=').append(mGender).append(',');
            strBuff.append(ProfileField.Birthday.getKey()).append('=').append(mBirthday)
                    .append(',');
            strBuff.append(ProfileField.ImageLock.getKey()).append('=').append(mImageLock)
                    .append(',');
            strBuff.append(ProfileField.TextLock.getKey()).append('=').append(mTextLock)
                    .append(',');
            strBuff.append(ProfileField.Phone.getKey()).append('=').append(mPhone).append(',');
            strBuff.append(ProfileField.UserName.getKey()).append('=').append(mUserName);
            strBuff.append('}');
            return strBuff.toString();
        }

        /**
         * These are the keys in the Profile API calls wrapped in an enum.
         */
        public static enum ProfileField {
                                         Zid("zid"),
                                         FirstName("firstName"),
                                         LastName("lastName"),
                                         Privacy("privacy"),
                                         LastUpdate("lastUpdate"),
                                         Image("image"),
                                         ImageId("imageId"),
                                         Location("location"),
                                         LocationName("locationName"),
                                         Gender("gender"),
                                         Birthday("birthday"),
                                         ImageLock("imageLock"),
                                         TextLock("textLock"),
                                         UserName("username"),
                                         Phone("phone");

            private String mKey;

            private ProfileField(String key) {
                mKey = key;
            }

            /**
             * Each ProfileField object has a String representation that should be
             * used as a key for a json object
             * @param key The String representation of a field
             * @return The ProfileField enum value for the String representation of a field,
             *         null if nothing was found
             */
            public static ProfileField getProfileField(String key) {
                for (ProfileField value : ProfileField.values()) {
                    if (value.getKey().equals(key)) {
                        return value;
                    }
                }
                return null;
            }

            /**
             * @return The string representation of a Profile key
             */
            public String getKey() {
                return mKey;
            }
        }
    }

    /**
     * A ResponseListener responsible for handling the Set and Flag Profiles API calls.
     */
    private class UpdateProfilesResponseHandler implements ResponseListener<DAPIResponse> {

        /**
         * Default serial version ID
         */
        private static final long serialVersionUID = 1L;

        // The error code to report in the case there is failure in
        // successfully getting a response from DAPI
        private final int mErrorCode;

        // A reference to the SocialResponseListener object we should
        // report the response to upon successful completion of the request
        private final SocialUtil.SocialResponseListener<Boolean> mListener;

        /**
         * Constructor
         * @param listener The SocialResponseListener object that should be
         *            notified of the response
         * @param errorCode The error code to be reported if the request fails
         */
        public UpdateProfilesResponseHandler(SocialUtil.SocialResponseListener<Boolean> listener, int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onError(int responseCode, String errorMsg, DAPIResponse content) {
            // The server's response code is not passed on; the listener always gets mErrorCode
            // with the message.
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                mListener.onError(mErrorCode, errorMsg);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of Profiles response", e);
            }
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
            // A response can reach onSuccess while still reporting failure in its body, so the
            // content is checked before reading data.
            if (content == null || !content.isSuccess()) {
                String msg = content != null ? content.getMsg() : null;
                Log.e(TAG, "DAPI Profiles call update failed: " + msg);
                mListener.onError(mErrorCode, "Profiles update failed: " + msg);
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(TAG, "onsuccess, content: " + content);

            String data = content.getData();

            // An empty data string counts as a failure rather than as a false result.
            if (TextUtils.isEmpty(data)) {
                Log.e(TAG, "Empty response");
                mListener.onError(mErrorCode, "Update Profile request failed");
                return;
            }

            boolean result = false;
            try {
                // parseBoolean is true only for "true" in any case; any other text gives false, so
                // the listener gets false instead of an error.
                result = Boolean.parseBoolean(data);
            } catch (Exception e) {
                Log.e(TAG, "Failed to retrieve result: " + data);
            }

            // Exceptions thrown by the listener are caught and logged so they do not propagate
            // into the connection code.
            try {
                mListener.onRequestComplete(result);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }
    }

    /**
     * A ResponseListener responsible for handling the Get Profiles API call
     */
    private class GetProfilesResponseHandler implements ResponseListener<DAPIResponse> {
        /**
         * Default serialization ID
         */
        private static final long serialVersionUID = 1L;

        // The error code to report in the case there is failure in
        // successfully getting a response from DAPI
        private final int mErrorCode;

        // A reference to the SocialResponseListener object we should
        // report the response to upon successful completion of the request
        private final SocialUtil.SocialResponseListener<GetProfileResponse> mListener;

        /**
         * Constructor
         * @param listener The SocialResponseListener object that should be
         *            notified of the response
         * @param errorCode The error code to be reported if the request fails
         */
        public GetProfilesResponseHandler(SocialUtil.SocialResponseListener<GetProfileResponse> listener,
                int errorCode) {
            mErrorCode = errorCode;
            mListener = listener;
        }

        @Override
        public void onError(int responseCode, String errorMsg, DAPIResponse content) {
            Log.e(TAG, "Error Connecting to DAPI in Social Graph");
            try {
                mListener.onError(mErrorCode, errorMsg);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of Profiles response", e);
            }
        }

        @Override
        public void onSuccess(int responseCode, Header[] headers, DAPIResponse content) {
            // Server-side failures reported inside a successful response are sent to the listener
            // as errors.
            if (content == null || !content.isSuccess()) {
                String msg = content != null ? content.getMsg() : null;
                Log.e(TAG, "DAPI Profiles call request failed: " + msg);
                mListener.onError(mErrorCode, "Profiles request failed: " + msg);
                return;
            }

            Log.d(TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(TAG, "onsuccess, content: " + content);

            // An empty payload is an error here, not an empty result.
            if (TextUtils.isEmpty(content.getData())) {
                Log.e(TAG, "Empty response");
                mListener.onError(mErrorCode, "Get Profile request failed");
                return;
            }

            JSONObject rolesJsonObject = null;
            try {
                rolesJsonObject = new JSONObject(content.getData());
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse JSON data", e);
                // Unparseable data is reported with this separate code rather than mErrorCode, so
                // callers can tell it apart from a request failure.
                int errorCode = 418;
                mListener.onError(errorCode, "Failed to parse JSON data" + e.getMessage());
                return;
            }

            GetProfileResponse pro = new GetProfileResponse();
            // Every top-level key of the data is treated as a zid whose value is that player's
            // profile object.
            Iterator<String> zidIter = rolesJsonObject.keys();

            while (zidIter.hasNext()) {
                String zid = zidIter.next();
                try {
                    pro.add(zid, Profile.fromJSONObject(zid, rolesJsonObject.getJSONObject(zid)));
                } catch (JSONException e) {
                    Log.e(TAG, "Unable to parse out profile from JSON: " + zid, e);
                }
            }

            try {
                // Listener exceptions are caught and logged so they do not propagate into the
                // connection code.
                mListener.onRequestComplete(pro);
            } catch (Exception e) {
                Log.e(TAG, "Error notifying listener of the response", e);
            }
        }
    }
}
