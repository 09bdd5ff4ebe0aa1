/*
 * Lazily fills the news tab display settings from the ad model's content entries the first time
 * any getter runs, then serves them from fields. XPROMO_NEWSTAB entries supply autoroll and
 * badging, and CONTENT entries supply image width, height and URL. Localized title and close
 * strings are read straight from the ad model on each call, keyed by the LocalizationKeys
 * constants.
 */
package com.meldelix.sdk.mobileads.model;

import java.util.Map;

/**
 * Simple POJO for storing NewsTab Rules
 *
 */
public class XPromoNewsTabModel extends BaseXPromoModel {
	// Interface to serve as the key placeholder for the localization map
	public interface LocalizationKeys {
		String TITLE = "xnewstab_title";
		String CLOSE = "xnewstab_close";
	}

	/**
	 * Once true, later getter calls skip the scan, so changes to the ad model's contents after the
	 * first read are not picked up.
	 */
	private boolean mAdContentAssigned = false;
	private int mAutoroll;
	private boolean mBadging;
	private int mImageWidth;
	private int mImageHeight;
	private String mImageURL;
	
	/**
	 * Assign prop values from content object
	 */
	private void assignAdContent() {
		if(!mAdContentAssigned) {
			// If several entries share a content class, the last one wins because each overwrites
			// the same fields.
			for (AdContent adContent : getAdModel().getAdContents()) {
				if (adContent.getContentClass() == AdContent.ContentClass.XPROMO_NEWSTAB) {
					mAutoroll = adContent.getAutoRoll();
					mBadging = adContent.getBadging();
				} else if (adContent.getContentClass() == AdContent.ContentClass.CONTENT) {
					mImageWidth = adContent.getWidth();
					mImageHeight = adContent.getHeight();
					mImageURL = adContent.getPayload();
				}
			}
			// Set even when no entry matched, which leaves the defaults (0, false, null) in place
			// for good.
			mAdContentAssigned = true;
		}
	}

	public int getAutoroll() {
		assignAdContent();
		return mAutoroll;
	}
	
	public boolean getBadging() {
		assignAdContent();
		return mBadging;
	}
	
	public int getImageHeight() {
		assignAdContent();
		return mImageHeight;
	}
	
	public String getImageURL() {
		assignAdContent();
		return mImageURL;
	}
	
	public int getImageWidth() {
		assignAdContent();
		return mImageWidth;
	}

	public java.util.Map<String, String> getLocalizationMap() {
		return getAdModel().getLineItemLocalizationMap();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(super.toString()).append(", autoroll: ").append(getAutoroll());
		builder.append(", badging: ").append(getBadging());
		builder.append(", imageWidth: ").append(getImageWidth());
		builder.append(", imageHeight: ").append(getImageHeight());
		builder.append(", imageURL: ").append(getImageURL());
		// A missing localization key makes Map.get return null, which StringBuilder appends as the
		// text "null".
		builder.append(", localizationTitle: ").append(getLocalizationMap().get(LocalizationKeys.TITLE));
		builder.append(", localizationClose: ").append(getLocalizationMap().get(LocalizationKeys.CLOSE));
		return builder.toString();
	}

}
