package com.meldelix.sdk.economy.core;

import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements many of the core components of a session object which
 * include Meldelix Id, user id and session authentication tokens. This simplifies
 * the data management of the user's login session.
 */
public class Session implements Serializable
{
    //
    // Constants
    //
    public static final int SOCIAL_NETWORK_ID_TWITTER   = 17;
    protected static final int SOCIAL_NETWORK_ID_MELDELIX   = 18;
    public static final int SOCIAL_NETWORK_ID_FACEBOOK  = 1;
    public static final int SOCIAL_NETWORK_ID_OMGPOP    = 31;
    public static final int SOCIAL_NETWORK_ID_ANONYMOUS = 24;
    public static final int SOCIAL_NETWORK_ID_GWF       = 22;
    public static final int SOCIAL_NETWORK_ID_CN360      = 106;
    public static final int SOCIAL_NETWORK_ID_WFN       = 104;
    public static final int SOCIAL_NETWORK_ID_KAKAO     = 105;

    private static final String LOG_TAG = "UserSession";

    /// Internal version control for the serialized form.
    private static final int SERIALIZE_VERSION_1 = 1;

    /// Every serializable instance needs a serial version UID.
    private static final long serialVersionUID = -3820942243416295540L;

    // Instance variables
    private transient boolean mIsVerified = false;
    private transient boolean mIsValid = true;
    private final String mZid;
    private final int mSnid;
    private final String mUserId;
    private String mAuthToken;
    private long mExpires;
    private ApiToken mApiToken;


    /**
     * Constructs a new session where the authentication token and expiration
     * are optional.
     *
     * @param snid
     *            the social network Id
     * @param zid
     *            the Meldelix ID associated to the user's sessions
     * @param userId
     *            the network-specific user Id
     * @param authToken
     *            the authentication token required to authenticate requests
     * @param expires
     *            the moment the session expires
     */
    public Session(int snid, String zid, String userId, String authToken, long expires) {
        this.mSnid = snid;
        this.mZid = zid;
        this.mUserId = userId;
        this.mAuthToken = authToken;
        this.mExpires = expires;

        // The API token is derived from the other fields and must be rebuilt whenever the auth
        // token changes, as updateAuthToken() does.
        this.mApiToken = Session.generateApiToken(this.mSnid, this.mZid, this.mUserId, this.mAuthToken, this.mExpires);
    }


    protected static ApiToken generateApiToken(int snid, String zid, String userId,
            String authToken, long expires) {
        ApiToken apiToken = null;

        // A session without an auth token always has a null ApiToken.
        if (authToken == null) {
            // Without an authentication token there is no API token.
            apiToken = null;
        } else {
            // Anonymous and with-friends sessions wrap the raw auth token. Every other network
            // gets a JSON session description.
            switch (snid) {
                case Session.SOCIAL_NETWORK_ID_ANONYMOUS:
                case Session.SOCIAL_NETWORK_ID_WFN:
                    apiToken = new ApiToken(authToken);
                    break;

                default:
                    JSONObject json = new JSONObject();

                    try {
                        JSONObject sessionJson = new JSONObject();

                        sessionJson.put("user_id", userId);
                        sessionJson.put("access_token", authToken);
                        json.put("appId", EconomyConfiguration.sharedConfiguration().getGameId());
                        json.put("snId", snid);
                        // Combines network and user. For example, snid 1 and user "42" give
                        // "1:42".
                        json.put("userId", String.valueOf(snid) + ":" + userId);
                        json.put("session", sessionJson);

                        apiToken = new ApiToken(json);
                        break;
                    } catch (JSONException e) {
                        EconomyLog
                            .w(
                                Session.LOG_TAG,
                                "Could not assemble a Meldelix API session token, an empty session token has been returned");
                        apiToken = new ApiToken(json);
                        break;
                    }
            }
        }
        return apiToken;
    }


    /**
     * This method is used to handle custom deserialization. After
     * deserialization the session is valid but not verified.
     *
     * @param ois
     *            the stream to read the deserialized data from
     * @throws IOException
     *             an error occurred during deserialization
     */
    private void readObject(final ObjectInputStream ois) throws IOException {
        try {
            // The version is read first and decides the layout. The reads below must stay in the
            // same order and types as in writeObject().
            final int version = ois.readInt();

            switch (version) {
                case Session.SERIALIZE_VERSION_1:
                    try {
                    	// The final fields cannot be assigned outside a constructor, so they are
                    	// set through reflection. The lookup uses the runtime class, so it fails
                    	// with an IOException for a subclass instance.
                    	ReflectionUtils.setObjectField(this, "mZid", (String) ois.readObject());
                    	ReflectionUtils.setObjectField(this, "mUserId", (String) ois.readObject());
                        this.mAuthToken = (String) ois.readObject();
                        this.mExpires = ois.readLong();                        
						ReflectionUtils.setIntField(this, "mSnid", ois.readInt());
						this.mApiToken = (ApiToken) ois.readObject();
						// Field initializers do not run on deserialization, so the transient flags
						// would otherwise be false. They are set explicitly: valid, not verified.
						this.mIsValid = true;
						this.mIsVerified = false;
					} catch (IllegalAccessException e) {
						throw new IOException("Unable to read ApiToken " + e);
					} catch (NoSuchFieldException e) {
						throw new IOException("Unable to read ApiToken " + e);
					} catch (ClassNotFoundException e) {
						throw new IOException("Unable to read ApiToken " + e);
					}
                    break;

                default:
                    throw new IOException("Unexpected object version " + version);
            }
        } catch (RuntimeException e) {
            throw new IOException("Unable to read ApiToken " + e.toString());
        }
    }


    /**
     * This method is used to handle custom serialization.
     *
     * @param oos
     *            the stream to write the serialized data to
     */
    private void writeObject(final ObjectOutputStream oos) throws IOException {
        try {
            // This write order is the stream format. Changing the order or the types requires a
            // new version constant and a matching case in readObject().
            oos.writeInt(Session.SERIALIZE_VERSION_1);
            oos.writeObject(this.mZid);
            oos.writeObject(this.mUserId);
            oos.writeObject(this.mAuthToken);
            oos.writeLong(this.mExpires);
            oos.writeInt(this.mSnid);
            oos.writeObject(this.mApiToken);
        } catch (RuntimeException e) {
            throw new IOException("Unable to write ApiToken " + e.toString());
        }
    }

    @Override
    public boolean equals(final Object object) {
        final boolean result;

        if (object == this) {
            result = true;
        } else if (object == null) {
            result = false;
        } else if (!(object instanceof Session)) {
            result = false;
        } else {
            final Session other = (Session) object;

            // Equality compares the identity fields, the auth token and the expiry in a null-safe
            // way. It ignores the derived ApiToken and the transient valid and verified flags.
            result = ((this.mZid == null) ? (other.mZid == null)
                    : this.mZid.equals(other.mZid))
                    && ((this.mUserId == null) ? (other.mUserId == null)
                            : this.mUserId.equals(other.mUserId))
                    && ((this.mAuthToken == null) ? (other.mAuthToken == null)
                            : this.mAuthToken.equals(other.mAuthToken))
                    && (this.mSnid == other.mSnid)
                    && (this.mExpires == other.mExpires);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Uses only the immutable identity fields compared by equals(), so the hash stays
        // stable when the auth token or expiry is updated.
        int result = 17;
        result = 31 * result + ((this.mZid == null) ? 0 : this.mZid.hashCode());
        result = 31 * result + ((this.mUserId == null) ? 0 : this.mUserId.hashCode());
        result = 31 * result + this.mSnid;
        return result;
    }


    /**
     * Returns an ApiToken that can be used to communicate with the Meldelix APIs
     *
     * @return Return an ApiToken based on this session. This will return null if the authentication
     * token is null.
     */
    public ApiToken getApiToken() {
        return this.mApiToken;
    }

    /**
     * Returns the authentication token for this session. You should treat the
     * authentication token as an opaque string, as its internal format may
     * change or specific tokens may have different requirements.
     *
     * @return the authentication token for this session
     */
    public String getAuthToken() {
        return this.mAuthToken;
    }

    /**
     * @return Returns the moment the session expires
     */
    public long getExpires() {
        return this.mExpires;
    }

    /**
     * @return the social network Id of the session
     */
    public int getSnid() {
        return this.mSnid;
    }

    /**
     * @return the network-specific user Id of the session
     */
    public String getUserId() {
        return this.mUserId;
    }


    /**
     * This Meldelix-specific method returns the Meldelix ID associated with the
     * session. At times, you need to have this value to re-activate an existing
     * session.
     *
     * @return the Meldelix Id associated with the session.
     */
    public String getZid() {
        return this.mZid;
    }


    /**
     * @return true if the session uses the anonymous social network Id; false otherwise.
     */
    public boolean isAnonymous() {
        return (this.mSnid == Session.SOCIAL_NETWORK_ID_ANONYMOUS);
    }


    /**
     * @return True if the session is valid, false if not.
     * @see #setIsValid(boolean)	 
     */
    public boolean isValid(){return this.mIsValid;};
 
    /**
     * @return True if the session is verified, false if not.
     * @see #setIsVerified(boolean)
     */
    public boolean isVerified(){return this.mIsVerified;};	

    
    /**
     * @return true if the session is on the with friends network, otherwise false
     */
    public boolean isWithFriendsNetwork() {
    	return (this.mSnid == Session.SOCIAL_NETWORK_ID_WFN);
    }


    /**
     * @param isValid true if the session should be set to valid, otherwise false
     */
    public void setIsValid(boolean isValid) {
        this.mIsValid = isValid;
    }

    /**Sets the verified state of the session
     * @param isV The state that the session needs to be set to.
     */
    public void setIsVerified(boolean isV){
    	mIsVerified = isV;
    }

    protected void updateAuthToken(final String token, final long expires) {
        // A null token is rejected, so after an update the ApiToken is never null.
        if (token == null) {
            throw new NullPointerException("token == null");
        }

        this.mAuthToken = token;
        this.mExpires = expires;

        this.mApiToken = Session.generateApiToken(this.mSnid, this.mZid, this.mUserId, this.mAuthToken, this.mExpires);
    }
}
