/*
 * Exposes chiclet image width, height and URL taken lazily from the ad model's contents: the first
 * call to any image getter scans the contents once and caches the result, and toString appends
 * them to the base class text.
 */
package com.meldelix.sdk.mobileads.model;

public class XPromoChicletModel extends BaseXPromoModel {

    private int mImageWidth;

    private int mImageHeight;

    private String mImageURL;

    private boolean mAdContentAssigned = false;

    /**
     * Scans every content of class CONTENT, so the last one wins; with none, the fields stay 0, 0
     * and null. The flag is set either way, so contents are never rescanned.
     */
    private void assignAdContent() {
        if (!mAdContentAssigned) {
            for (AdContent content : getAdModel().getAdContents()) {
                if (content.getContentClass() == AdContent.ContentClass.CONTENT) {
                    mImageWidth = content.getWidth();
                    mImageHeight = content.getHeight();
                    mImageURL = content.getPayload();
                }
            }
            mAdContentAssigned = true;
        }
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

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append(", imageWidth: ").append(getImageWidth());
        builder.append(", imageHeight: ").append(getImageHeight());
        builder.append(", imageURL: ").append(getImageURL());
        return builder.toString();
    }
}
