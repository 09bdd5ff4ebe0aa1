package com.meldelix.sdk.economy.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An API token contains information for a specific session that will
 * be exchanged for the best possible identity of the user.
 */
public class ApiToken implements Serializable {

    // ---------------------------------------
    // PRIVATE MEMBERS
    // ---------------------------------------

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -6188924924796691788L;

    /**
     * The object version 1.
     */
    private static final int SERIALIZE_VERSION_1 = 1;

    /**
     * The social network authentication to perform on behalf of the application context in which we execute.
     */
    private final JSONObject mJsonToken;

    /**
     * The token that is exchanged for the best possible identity of the user
     */
    private final String mStringToken;

    /**
     * The possibly-a-token exchange from the apitoken above
     */
    private transient String mDapiToken;

    // ---------------------------------------
    // PUBLIC MEMBERS
    // ---------------------------------------

    /**
     * Build with a string token
     *
     * @param token the string token to use
     */
    public ApiToken(String token) {
        // Exactly one of the two token fields is set by each constructor; readObject rejects a
        // stream where both are null.
        if (token == null) {
            throw new NullPointerException("token == null");
        }
        mJsonToken = null;
        mStringToken = token;
        mDapiToken = null;
    }

    /**
     * Build with a JSON token
     *
     * @param token build with this token
     */
    public ApiToken(JSONObject token) {
        if (token == null) {
            throw new NullPointerException("token == null");
        }
        mJsonToken = token;
        mStringToken = null;
        mDapiToken = null;
    }

    /**
     * Custom deserialization.
     */
    private void readObject(java.io.ObjectInputStream stream)
        throws IOException {
        try {
            int version = stream.readInt();
            switch (version) {
                case SERIALIZE_VERSION_1:
                    /**
                     * Read for version 1
                     */

                    try {
                        // Object data
                        ReflectionUtils.setObjectField(this,
                                                       "mStringToken",
                                                       (String) stream.readObject());

                        // JSONObject is not Serializable, so the JSON token is stored as text and
                        // parsed back here.
                        String jsonString = (String) stream.readObject();
                        if (jsonString != null) {
                            // The token fields are final, so readObject can only assign them
                            // through reflection.
                            ReflectionUtils.setObjectField(this,
                                                           "mJsonToken",
                                                           new JSONObject(jsonString));
                        } else {
                            ReflectionUtils.setObjectField(this,
                                                           "mJsonToken",
                                                           null);
                        }

                        // The exchanged token will need to be reset
                        mDapiToken = null;

                        // Keeps the same rule as the constructors: a token with neither form is
                        // rejected, and the failure is reported as an IOException.
                        if (mStringToken == null && mJsonToken == null) {
                            throw new IllegalStateException(
                                    "Inavlid ApiToken, mStringToken and mJsonToken cannot both be null");
                        }

                    } catch (IllegalAccessException e) {
                        throw new IOException("Unable to read ApiToken " + e);
                    } catch (NoSuchFieldException e) {
                        throw new IOException("Unable to read ApiToken " + e);
                    } catch (ClassNotFoundException e) {
                        throw new IOException("Unable to read ApiToken " + e);
                    } catch (JSONException e) {
                        throw new IOException("Unable to read ApiToken " + e);
                    }
                    break;

                default:
                    throw new IOException("Unexpected object version " + version);
            }
        } catch (RuntimeException e) {
            // Catches the IllegalStateException above and any cast failure, so the stream failure
            // always surfaces as IOException.
            throw new IOException("Unable to read ApiToken " + e.toString());
        }
    }

    /**
     * Custom serialization.
     */
    private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
        try {
            /*
              Write the current data version
             */
            stream.writeInt(SERIALIZE_VERSION_1);

            // Object data
            stream.writeObject(mStringToken);

            // A null JSON token is written as a null object; readObject maps that back to null.
            if (mJsonToken != null) {
                stream.writeObject(mJsonToken.toString());
            } else {
                stream.writeObject(null);
            }
        } catch (RuntimeException e) {
            throw new IOException("Unable to write ApiToken " + e.toString());
        }
    }

    /**
     * Retrieve a possibly-exchanged token
     *
     * @return the exchanged token
     */
    protected String getDapiToken() {
        return mDapiToken;
    }

    /**
     * Retrieve the token
     *
     * @return the token
     */
    protected Object getToken() {
        // The JSON form wins when present; a deserialized token could in principle hold both
        // forms.
        if (mJsonToken != null) {
            return mJsonToken;

        } else {
            return mStringToken;
        }
    }

    /**
     * Receives an exchanged token; it is not stored.
     *
     * @param dapiToken the exchanged token
     */
    protected void setDapiToken(String dapiToken) {
    }

    /**
     * An ApiToken that is converted to a String should be used
     * for an API call.
     */
    @Override
    public String toString() {
        // Returns the JSON text or the raw string, whichever getToken yields.
        return getToken().toString();
    }
}
