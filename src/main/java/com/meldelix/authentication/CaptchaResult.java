/*
 * Immutable captcha outcome: a status code plus either a token on success or error text on
 * failure. It is built only through the two factory methods.
 */
package com.meldelix.authentication;

public final class CaptchaResult {
    public final int mStatusCode;
    public final String mToken;
    public final String mError;

    private CaptchaResult(int statusCode, String token, String error) {
        mStatusCode = statusCode;
        mToken = token;
        mError = error;
    }

    public static CaptchaResult CreateCompletedCaptchaResult(String token) {
        return new CaptchaResult(CaptchaResult.StatusCodes.COMPLETED, token, null);
    }

    public static CaptchaResult CreateFailedCaptchaResult(int statusCode, String error) {
        // Normalizes codes: a failure may not carry COMPLETED or a code below PRECONDITIONS. For
        // example, (0, "x") and (-7, "x") both become -1 INTERNAL_ERROR, while -5 and positive
        // codes pass through unchanged.
        if (statusCode == CaptchaResult.StatusCodes.COMPLETED || statusCode < CaptchaResult.StatusCodes.PRECONDITIONS)
            statusCode = CaptchaResult.StatusCodes.INTERNAL_ERROR;
        return new CaptchaResult(statusCode, null, error);
    }

    /**
     * Holds only static constants and is read statically, as in
     * CaptchaResult.StatusCodes.CANCELED.
     */
    public class StatusCodes {
        public static final int COMPLETED = 0;              // Successfully completed captcha
        public static final int INTERNAL_ERROR = -1;        // Internal error
        public static final int NETWORK_ERROR = -2;         // Unable to connect to network
        public static final int CANCELED = -3;              // User canceled captcha
        public static final int NOT_SUPPORTED = -4;         // Platform doesn't support captcha

        /**
         * Lowest code that CreateFailedCaptchaResult keeps.
         */
        public static final int PRECONDITIONS = -5;
    }
}
