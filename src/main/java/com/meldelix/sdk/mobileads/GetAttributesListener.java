/*
 * Told the fetched attribute values, or which requested keys failed and why.
 */
package com.meldelix.sdk.mobileads;

import java.util.Map;
import java.util.Set;

interface GetAttributesListener {
    void onGetAttributes(Map<String, String> attributes);

    void onFailedToGetAttributes(Set<String> attributeKeys, String errorMessage);
}
