// Stand-in for the old (3.x, Session-era) Facebook SDK's Graph request error; not the vendor's code.
package com.facebook;

public final class FacebookRequestError {

    public enum Category {
        AUTHENTICATION_RETRY,
        AUTHENTICATION_REOPEN_SESSION,
        PERMISSION,
        SERVER,
        THROTTLING,
        OTHER,
        BAD_REQUEST,
        CLIENT
    }

    private final int errorCode;
    private final String errorMessage;
    private final Category category;

    FacebookRequestError(int errorCode, String errorMessage, Category category) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.category = category;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Category getCategory() {
        return category;
    }
}
