package com.meldelix.sdk.mobileads.model.thirdpartytargeting;

/**
 * Targeting information for one third-party ad network; each network's integration defines its
 * own item type.
 */
public interface ThirdPartyTargetingItem {
}
