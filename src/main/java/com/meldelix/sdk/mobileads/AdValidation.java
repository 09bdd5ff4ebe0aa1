package com.meldelix.sdk.mobileads;

/**
 * Outcome of checking an ad or its creative: valid unless an error message is set.
 */
class AdValidation {
    public String errorMessage;

    AdValidation() {
    }

    public boolean isValid() {
        // Any message, even an empty one, makes the check fail.
        return errorMessage == null;
    }
}
