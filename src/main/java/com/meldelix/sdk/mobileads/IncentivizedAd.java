package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * An ad that offers a reward; callers should check isAvailable before show and call destroy when
 * done.
 */
public interface IncentivizedAd {

	String getOfferText();
	String getOfferSubText();
	String getOfferImageURL();
	boolean isOfferWall();
	
	/**
	 * Reports whether the offer was actually displayed to the user.
	 */
	void offerShown();
	void offerNotShown();
	
	IncentivizedReward getReward();
	
    void setDelegate(IncentivizedAdDelegate delegate);

    void setFacebookDelegate(FacebookDelegate facebookDelegate);

    /**
     * Is this ad ready for use?
     */
    boolean isAvailable();
    
    /**
     * Destroy method to properly clean up this ad
     */
    void destroy();

	void show();
}
