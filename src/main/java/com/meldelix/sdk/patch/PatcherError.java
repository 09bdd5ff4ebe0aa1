package com.meldelix.sdk.patch;

/**
 * An error of a patching run: what went wrong and a message.
 */
public class PatcherError {

    /**
     * What failed: fetching the TOC, a file that is not a TOC, or a later processing step.
     */
    public enum CODE {
        ERROR_TOC_DOWNLOAD_FAILED,
        ERROR_NOT_A_TOC_FILE,
        PROCESSING_ERROR
    }

    private final CODE mErrorCode;
    private final String mMessage;

    public PatcherError(CODE errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public CODE getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
