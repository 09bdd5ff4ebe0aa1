package com.meldelix.sdk.economy.core;

import android.text.TextUtils;

import com.meldelix.sdk.economy.util.EconomyLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single call made to the Meldelix Economy API (a web service dispatcher).
 * A call is a particular method execution with parameters, sent together with
 * the authentication of the current user session.
 */
public class ApiCall extends BaseApiCall implements Serializable  {

    // ---------------------------------------
    // PRIVATE MEMBERS
    // ---------------------------------------

    /**
     * Serial version UUID
     */
    private static final long serialVersionUID = 5945669263199051270L;

    /**
     * The object version 1.
     */
    private static final int SERIALIZE_VERSION_1 = 1;

    /**
     * The Meldelix API method to execute
     */
    private String mMethod;

    /**
     * The parameters for the Meldelix API method
     */
    private JSONObject mParameters;

    // ---------------------------------------
    // PUBLIC MEMBERS
    // ---------------------------------------

    /**
     * Meldelix API call
     *
     * @param method  the name of the Meldelix API method to execute. For example: "users.isAppUser"
     * @param parameters  the parameter key-value pairs for the method
     * @param session the session of the user for a particular application context and social network
     */
    public ApiCall(final String method, final JSONObject parameters, final Session session) {
        // Rejects both null and "" because the method name is what the server dispatches on;
        // parameters and session may still be null.
        if (TextUtils.isEmpty(method)) {
            throw new IllegalArgumentException("method used to make Meldelix API call cannot be null");
        }

        mMethod = method;
        mParameters = parameters;
        mSession = session;
    }

    /**
     * Converts this object back from a byte array.
     * Note: TYPE MUST MATCH the serial form of the object.
     *
     * @param bytes a byte-array of the serialized object.
     *
     * @return the deserialized object
     */
    protected static ApiCall deserialize(final byte[] bytes) {

        // Stays null when deserialization fails, so callers must null-check the result instead of
        // catching an exception.
        ApiCall call = null;

        try {
            // The cast throws ClassCastException if the bytes hold a different serialized type,
            // and that exception is not caught here.
            call = (ApiCall) (SerializationUtils.deserialize(bytes));
        } catch (IOException e) {
            EconomyLog.e(LOG_TAG,
                         "IOException deserializing RequestTask: " + e.toString());
        } catch (ClassNotFoundException e) {
            EconomyLog.e(LOG_TAG,
                         "ClassNotFoundException deserializing RequestTask: " + e.toString());
        }

        return call;
    }

    /**
     * Custom deserialization.
     */
    private void readObject(final ObjectInputStream inputStream) throws IOException {

        try {
            // The version int must be read first because writeObject writes it first; the stream
            // order is version, method, parameters string, session.
            int version = inputStream.readInt();
            switch (version) {
                case SERIALIZE_VERSION_1:
                    /**
                     * Read for version 1
                     */
                    try {
                        mMethod = (String) inputStream.readObject();

                        String jsonString = (String) inputStream.readObject();
                        // A null string stands for null parameters, matching writeObject, which
                        // writes null rather than "null" text.
                        if (jsonString != null) {
                            mParameters = new JSONObject(jsonString);
                        }

                        // Reads mSession even though it is declared in BaseApiCall, which is not
                        // Serializable, so its fields are not restored by default serialization.
                        mSession = (Session) inputStream.readObject();

                    } catch (ClassNotFoundException e) {
                        throw new IOException("Unable to deserialize ApiCall " + e);
                    } catch (JSONException je) {
                        throw new IOException("Unable to parse JSON ApiCall " + je);
                    }
                    break;

                default:
                    throw new IOException("Unexpected object version " + version);
            }
        } catch (RuntimeException re) {
            // Wraps runtime failures such as a ClassCastException on a wrong field type, so
            // callers only ever see IOException from a bad stream.
            throw new IOException("Unable to read ApiCall " + re.toString());
        }
    }

    /**
     * Custom serialization.
     */
    private void writeObject(final ObjectOutputStream outputStream) throws IOException {

        try {
            /**
             * Write current data version
             */
            outputStream.writeInt(SERIALIZE_VERSION_1);

            // Object data
            outputStream.writeObject(mMethod);

            // JSONObject is not Serializable, so the parameters travel as their JSON text and are
            // parsed again in readObject.
            if (mParameters != null) {
                outputStream.writeObject(mParameters.toString());
            } else {
                outputStream.writeObject(null);
            }

            // Session must itself be Serializable or this write fails with an IOException.
            outputStream.writeObject(mSession);

        } catch (RuntimeException re) {
            throw new IOException("Unable to write ApiCall " + re.toString());
        }
    }

    /**
     * Constructs a JSONObject representing the call (standard Meldelix API call form).
     *
     * @return a JSONObject representing the API call
     */
    protected JSONObject constructCall() {
        try {
            JSONObject singleCall = new JSONObject();

            //add other parameters
            singleCall.put("method", mMethod);
            // A null mParameters makes put remove "args", so the call goes out without an args
            // key.
            singleCall.put("args", mParameters);

            return  singleCall;
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "JSON execption constructing Meldelix API method call: " + e.toString());
        }

        // Reached only on a JSONException, which put raises for a null key or a non-finite number.
        return null;
    }

    /**
     * Execute a single Meldelix API call synchronously (blocking), and return
     * the response.
     *
     * @return response to the Meldelix API call
     */
    protected synchronized TaskResult<JSONObject> execute() {
        // Wraps the single call in a batch of one, so its response is at index 0 of the batch
        // "calls" array.
        JSONObject singleCall = constructCall();

        List<JSONObject> params = new ArrayList<JSONObject>();
        params.add(singleCall);

        TaskResult<JSONObject> responseSet = executeCalls(params);

        // The result is null when the batch failed or has no "calls" array; the batch error is
        // still passed through.
        JSONObject result = getCallResponse(responseSet.getResult(), 0);

        return new TaskResult<JSONObject>(result, responseSet.getError());
    }

    /**
     * Execute a single Meldelix API call asynchronously (queued to the default TaskPool).
     * To access the result of the call, provide a listener.
     *
     * @param listener the observer for operation completion
     */
    protected synchronized void execute(final ResponseListener<JSONObject> listener) {
        // Queued on the shared pool; the listener then runs on a pool thread rather than on the
        // caller's thread.
        TaskPool.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                // Runs the synchronized blocking execute on the pool thread, so calls on the same
                // instance run one at a time.
                TaskResult<JSONObject> result = execute();
                listener.onComplete(result);
            }
        });
    }

    /**
     * Execute a single Meldelix API call synchronously (blocking), and return
     * the response.  Additionally, a ResponseListener can be provided but will be run
     * synchronously.
     *
     * @param listener the observer for operation completion
     *
     * @return result of the call
     */
    protected synchronized TaskResult<JSONObject> executeWithResult(final ResponseListener<JSONObject> listener) {
        JSONObject singleCall = constructCall();

        List<JSONObject> params = new ArrayList<JSONObject>();
        params.add(singleCall);

        TaskResult<JSONObject> responseSet = executeCalls(params);

        JSONObject result = getCallResponse(responseSet.getResult(), 0);
        TaskResult<JSONObject> taskResult = new TaskResult<JSONObject>(result,
                                                                       responseSet.getError());

        // The listener must not be null; it runs on the calling thread before the result is
        // returned.
        listener.onComplete(taskResult);

        return taskResult;
    }

    /**
     * Retrieve the Meldelix API method that will be called
     *
     * @return the method
     */
    public String getMethod() {
        return mMethod;
    }

    /**
     * Retrieve the parameters that will be used for the Meldelix API call
     *
     * @return the parameters
     */
    public JSONObject getParameters() {
        return mParameters;
    }

    /**
     * Converts this object to a byte array.
     *
     * @return a byte array representation of this object.
     */
    protected byte[] serialize() {
        byte[] bytes = null;

        try {
            // Goes through the custom writeObject, so the byte layout is the versioned form that
            // deserialize expects.
            bytes = SerializationUtils.serialize(this);
        } catch (IOException e) {
            EconomyLog.e(LOG_TAG, "IOException serializing ApiCall: " + e.toString());
        }

        return bytes;
    }
}
