/*
 * Runs a rewarded interstitial slot. The cache delivers each next ad through onAdChanged, which
 * validates it and builds a creative adapter kept as the queued ad. loadAd moves that queued ad
 * into the base controller's current ad and loads its creative. When the loaded line item is
 * serializable, each loaded non-prompt ad starts a follow-up selectAds request. Its result is
 * split into a serial-ad adapter and a prompt adapter: closing the current ad shows the prompt,
 * and handleSerialW2EProceed loads the serial ad, which is shown as soon as it loads. The flags
 * mIsSerialized, mShouldDisplayPrompt, mIsPromptLoaded and mIsDisplayingPrompt pick the branch at
 * each callback, and reset clears them only once mResetSerialState has been set.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;
import java.util.List;

class IncentivizedController extends BaseInterstitialController implements IncentivizedAd, IncentivizedAdCacheListener, SelectAdsListener {

	private static final String LOG_TAG = IncentivizedController.class.getSimpleName();

	private final IncentivizedAdCache mIncentivizedAdCache;

	/**
	 * Validation of the queued ad. isAvailable needs it to be valid, and each onAdChanged replaces
	 * it.
	 */
	private AdValidation mQueuedValidation = new AdValidation();
	/**
	 * Ad handed in by the cache and not yet shown. loadAd and show move it into mAdResult and then
	 * null this field.
	 */
	private AdSlotResult mQueuedAdResult;
	private CreativeAdapter mQueuedCreativeAdapter;
	private IncentivizedAdDelegate mAdDelegate;
	private LineItem.AdCreativeType mCreativeType;
	private AdContent mBrandedContent;
	/**
	 * Timeout posted by startDisplayTimeout, or null when none is pending.
	 */
	private Runnable mDisplayTimeoutRunnable = null;

	private FacebookDelegate mFBDelegate = null;
	
	private boolean mIsSerialized;
	private boolean mIsPromptLoaded;
	private boolean mIsDisplayingPrompt;
	/**
	 * Suffix appended to mSerialRequestIdRaw. loadAd sets it to 2 and onLoadedAd increments it
	 * before each serial request, so a first id of "abc-1" leads to a first serial request id of
	 * "abc-3".
	 */
	private int mSerialCounter;
	private boolean mShouldDisplayPrompt;
	private String mSerialRequestIdRaw;
	private boolean mResetSerialState;
	private AdSlotResult mSerialAdResult;
	private AdValidation mSerialValidation;
	private CreativeAdapter mSerialCreativeAdapter;
	private CreativeAdapter mPromptCreativeAdapter;

	interface SerialW2E {
		enum LoadState {
			IDLE, WAITING_FOR_SELECTADS, WAITING_FOR_PROMPT, WAITING_FOR_SERIALAD,
		}
	}

	/**
	 * Registers under the slot name so onAdChanged starts receiving ads, then starts both
	 * validations fresh and clears the serial state.
	 */
	public IncentivizedController(Activity activity, IncentivizedControllerParameters parameters) {
		super(activity, parameters);
		mIncentivizedAdCache = parameters.mIncentivizedAdCache;
		mIncentivizedAdCache.registerListener(getAdSlotName(), this);
		mQueuedValidation = new AdValidation();
		mSerialValidation = new AdValidation();
		resetSerialW2E();
	}

	/**
	 * Reports an abandoned line item only while a creative is still loading with an adapter and a
	 * result. The load is failed in every case.
	 */
	private void onDisplayTimeout() {
		if (mLoadState == BaseInterstitialController.Interstitial.LoadState.LOADING_AD && mCreativeAdapter != null
				&& mAdResult != null) {
			getReportService().reportFailedLoadLineItem(mAdResult.ad, System.currentTimeMillis() - mLoadStartTime,
					AdEvent.FailedLoadLineItemCause.AdAbandoned, "displayTimeout");
		}
		handleAdLoadFailure(AdEvent.FailedLoadAdCause.AdAbandoned, "onDisplayTimeout");
	}

	/**
	 * mSerialCounter and mSerialValidation are left alone here; loadAd sets the counter again and
	 * onSelectAdsComplete replaces the validation when a new serial cycle starts.
	 */
	private void resetSerialW2E() {
		mIsSerialized = false;
		mResetSerialState = false;
		mSerialRequestIdRaw = null;
		mIsDisplayingPrompt = false;
		mShouldDisplayPrompt = false;
		mIsPromptLoaded = false;
		mSerialAdResult = null;
		mSerialCreativeAdapter = null;
		mPromptCreativeAdapter = null;
	}

	/**
	 * Returns the first BRANDED_ASSET content. A null line item, or one without such content,
	 * gives null, and the offer getters then return null.
	 */
	private AdContent selectBrandedContent(LineItem lineItem) {
		AdContent brandedContent = null;
		if (lineItem != null) {
			List<AdContent> adContents = lineItem.getAdContents();
			for (AdContent adContent : adContents) {
				if (adContent.getContentClass() == AdContent.ContentClass.BRANDED_ASSET) {
					brandedContent = adContent;
					break;
				}
			}
		}
		return brandedContent;
	}

	@Override
	void cancelDisplayTimeout() {
		if (mDisplayTimeoutRunnable != null) {
			getHandler().removeCallbacks(mDisplayTimeoutRunnable);
			mDisplayTimeoutRunnable = null;
		}
	}

	@Override
	void startDisplayTimeout() {
		mDisplayTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				onDisplayTimeout();
			}
		};
		// Multiplying by 1000L keeps the millisecond value a long; for example, 30 seconds becomes
		// 30000 ms.
		getHandler().postDelayed(mDisplayTimeoutRunnable, getConfiguration().getDefaultIncentivizedTimeoutSeconds() * 1000L);
	}

	@Override
	void startCreativeLoadTimeout() {
		// Intentional no-op: turn off creative load timeout.
	}

	@Override
	void cancelCreativeLoadTimeout() {
		// Intentional no-op: turn off creative load timeout.
	}

	/**
	 * Rich line items get an MRAID adapter; the internal variant, which also receives mFBDelegate,
	 * is used only with internal features access. Video gets a video adapter, and any other type
	 * logs and returns null, which callers treat as a missing adapter.
	 */
	CreativeAdapter createCreativeAdapter(final LineItem lineItem) {
		CreativeAdapter creativeAdapter = null;
		switch (lineItem.getAdCreativeType()) {
		case Rich:
			if(lineItem.hasInternalFeaturesAccess())
				creativeAdapter = new MRAIDInternalCreativeAdapter(lineItem, MRAIDWebView.PlacementType.Interstitial, this, mFBDelegate, getReportService());
			else
				creativeAdapter = new MRAIDCreativeAdapter(lineItem, MRAIDWebView.PlacementType.Interstitial, this, getReportService());
			break;
		case Video:
			creativeAdapter = new VideoCreativeAdapter(lineItem, this, getReportService());
			break;
		default:
			AdLog.e(LOG_TAG, "CreativeAdapter not implemented yet for " + lineItem.getAdCreativeType());
		}
		return creativeAdapter;
	}

	@Override
	public void destroy() {
		// Unregisters first so that no onAdChanged can arrive while the adapters are being torn
		// down.
		mIncentivizedAdCache.removeListener(this);
		mAdDelegate = null;
		mFBDelegate = null;

		// The queued adapter has not been moved into mCreativeAdapter yet, so it is destroyed
		// here.
		if (mQueuedCreativeAdapter != null) {
			mQueuedCreativeAdapter.destroyAd();
			mQueuedCreativeAdapter = null;
		}

		super.destroy();
	}

	@Override
	protected String getAndUpdateRequestId() {
		String requestId;
		// In serial mode the id is built from the stored raw id and the counter, and it is written
		// to mRequestId so that onSelectAdsComplete can match the response to it.
		if (!mIsSerialized) {
			requestId = super.getAndUpdateRequestId();
		} else {
			requestId = mSerialRequestIdRaw + "-" + mSerialCounter;
			// We have to update mRequestId because it is used throughout our code.
			mRequestId = requestId;
		}
		return requestId;
	}

	@Override
	public String getOfferImageURL() {
		String imageURL = null;
		// Each offer getter returns null unless a queued ad is available and the branded field is
		// non-empty.
		if (mBrandedContent != null && isAvailable() && !TextUtils.isEmpty(mBrandedContent.getPayload())) {
			imageURL = mBrandedContent.getPayload();
		}
		return imageURL;
	}

	@Override
	public String getOfferSubText() {
		String subText = null;
		if (mBrandedContent != null && isAvailable() && !TextUtils.isEmpty(mBrandedContent.getOfferSubText())) {
			subText = mBrandedContent.getOfferSubText();
		}
		return subText;
	}

	@Override
	public String getOfferText() {
		String text = null;
		if (mBrandedContent != null && isAvailable() && !TextUtils.isEmpty(mBrandedContent.getOfferText())) {
			text = mBrandedContent.getOfferText();
		}
		return text;
	}

	@Override
	public IncentivizedReward getReward() {
		// isAvailable has already checked that mQueuedAdResult and its ad are non-null.
		return (isAvailable() ? mQueuedAdResult.ad.getIncentivizedReward() : null);
	}

	@Override
	public float getVolumeForAd() {
		// Without a delegate the ad plays at full volume.
		if (mAdDelegate == null) {
			return 1.0f;
		} else {
			return mAdDelegate.getVolumeForAd(getAdSlotName());
		}
	}

	@Override
	public void handleSerialW2EProceed() {
		if (AdLog.isEnabled()) {
			AdLog.d(LOG_TAG, "Serial w2e Handling proceed, and loading serial ad creative adapter");
		}
		mShouldDisplayPrompt = false;
		mRewardCreditGranted = false;

		// Report attemptAd
		getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(),
				BaseInterstitialController.Interstitial.LoadState.IDLE.getJsonValue(), 0L, 0,
				getImpressionId(mSerialAdResult, null));

		// Started before loading. onLoadedAd cancels it for the serial adapter; if it fires first,
		// onDisplayTimeout fails the load.
		startDisplayTimeout();
		loadAd();
	}

	@Override
	public boolean isAvailable() {
		return mQueuedAdResult != null && mQueuedAdResult.ad != null && mQueuedCreativeAdapter != null
				&& mQueuedValidation.isValid();
	}

	@Override
	public boolean isCloseAllowed() {
		return true;
	}

	@Override
	public boolean isOfferWall() {
		return isAvailable() && mCreativeType == LineItem.AdCreativeType.OfferWall;
	}

	boolean isRichContentSupported(int capabilityBitmask) {
		// True for 9 and 10 and for 14 and above; false for 8 or less and for 11 to 13.
		return capabilityBitmask > 8 && (capabilityBitmask < 11 || capabilityBitmask >= 14);
	}

	@Override
	protected void loadAd() {
		// Serial mode bypasses this guard, so the prompt and the serial ad can load while the
		// current ad is still active.
		if (getLoadState() != BaseInterstitialController.Interstitial.LoadState.IDLE && !mIsSerialized) {
			// tried to load an ad when one was already loading or loaded.
			return;
		}

		super.loadAd();

		// See if we have a valid ad.
		boolean doLoadAd = false;

		if (mIsSerialized) {
			// for serial w2e, this allows us to assign mAdResult and mCreativeAdapter to the serial ads only after a response for select ads has been received.
			// There has to be a check to gate showing the prompt (if it hasn't been shown), or the actual serial ad if we're proceeding.
			// Basically, this is just "undo" the shallow copy assignment from mQueuedAdResult/Adapter.
			if (!mShouldDisplayPrompt) {
				// While a prompt is pending, mAdResult and mCreativeAdapter stay on the current
				// ad, so only mSerialValidation decides doLoadAd and no line-item load is
				// reported.
				mAdResult = mSerialAdResult;
				mCreativeAdapter = mSerialCreativeAdapter;
			}
			doLoadAd = (mCreativeAdapter != null && mAdResult != null && mSerialValidation.isValid());

			if (doLoadAd && !mShouldDisplayPrompt) {
				getReportService().reportLoadLineItem(mAdResult.ad, 0L, 0L);
			}
		} else {
			// The queued ad is moved rather than shared: the queued fields are nulled, so
			// isAvailable stays false until the cache delivers another ad.
			mAdResult = mQueuedAdResult;
			mCreativeAdapter = mQueuedCreativeAdapter;

			mQueuedAdResult = null;
			mQueuedCreativeAdapter = null;

			if (mAdResult != null && mCreativeAdapter != null) {
				doLoadAd = true;
				getReportService().reportLoadLineItem(mAdResult.ad, 0L, 0L);

				// A serializable ad keeps its request id as the serial base, with a trailing "-1"
				// removed; for example, "abc-1" becomes "abc".
				mIsSerialized = mAdResult.ad.isSerializable();
				if (mIsSerialized) {
					mSerialRequestIdRaw = mAdResult.requestId;
					// This shouldn't be the case. Just making sure.
					if (mSerialRequestIdRaw != null && mSerialRequestIdRaw.endsWith("-1")) {
						mSerialRequestIdRaw = mSerialRequestIdRaw.substring(0, mSerialRequestIdRaw.length() - 2);
					}

					mSerialCounter = 2;
				}
			}
		}

		// serialized has already been set above. We need to add it to the targetting parameters every time we load an ad.
		addTargetingParameter("serialized", new AdTargetingValue(mIsSerialized ? "true" : "false"));

		// Load creative
		if (doLoadAd) {
			loadAdCreative();
		} else {
			// Reached with no queued ad, or in serial mode when the serial ad or the prompt is
			// missing or invalid.
			handleAdFailure(AdEvent.FailedAdCause.LoadFailed, "tried to load an incentivzied ad when we didn't have one");
		}
	}

	@Override
	void loadAdCreative() {
		if (mShouldDisplayPrompt) {
			// The prompt loads through its own adapter. onLoadedAd and onFailedToLoadAd recognise
			// its completion by comparing adapter identity.
			mPromptCreativeAdapter.loadAd(getActivityContext());
		} else {
			super.loadAdCreative();
		}
	}

	@Override
	void notifyDelegateDismissedAd() {
		if (mAdDelegate != null) {
			mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted);
		}
		// The cache is told on dismissal, on failed display and on failed load alike.
		mIncentivizedAdCache.onDismissedIncentivizedAd(getAdSlotName());
	}

	@Override
	void notifyDelegateDisplayedAd() {
		if (mAdDelegate != null) {
			mAdDelegate.onDisplayedAd(getAdSlotName());
		}
	}

	@Override
	void notifyDelegateLoadedAd() {
		// Incentivized shows immediately. No need to notify delegate.
	}

	@Override
	void notifyDelegateSkippedAd() {
		// Incentivized has no concept of skipping.
	}

	@Override
	void notifyDelegateFailedToDisplayAd() {
		if (mAdDelegate != null) {
			mAdDelegate.onFailedToDisplayAd(getAdSlotName());
		}
		mIncentivizedAdCache.onDismissedIncentivizedAd(getAdSlotName());
	}

	@Override
	void notifyDelegateFailedToLoadAd() {
		// Incentivized doesn't have a notification when the ad fails to load.
		mIncentivizedAdCache.onDismissedIncentivizedAd(getAdSlotName());
	}

	@Override
	public void offerNotShown() {
		// With no queued ad the slot is reported unavailable with NoAd; a non-empty server bitmask
		// is reported as unfulfilled, and any other case as LoadFailed.
		String impressionId = getImpressionId(mQueuedAdResult, null);
		if (mQueuedAdResult == null) {
			getReportService().reportUnavailable(getAdSlotName(), null, null, AdEvent.FailedAdCause.NoAd);
		} else if (!TextUtils.isEmpty(mQueuedAdResult.serverUnfulfilledBitmask)) {
			getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult));
		} else {
			getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.LoadFailed);
		}
	}

	@Override
	public void offerShown() {
		if (mQueuedAdResult != null) {
			getReportService().reportPrompted(mQueuedAdResult.ad);
		}
	}

	@Override
	public void onAdChanged(AdSlotResult adResult) {
		// Destroys the previous queued adapter, then checks the model and, if that passes, the
		// adapter's own validation. Branded content and creative type change only when both checks
		// pass, and the delegate is notified whether or not the ad is valid.
		mQueuedAdResult = adResult;
		if (mQueuedCreativeAdapter != null) {
			mQueuedCreativeAdapter.destroyAd();
			mQueuedCreativeAdapter = null;
		}

		mQueuedValidation = validateAdModel(mQueuedAdResult.ad);
		if (mQueuedValidation.isValid()) {
			mQueuedCreativeAdapter = createCreativeAdapter(mQueuedAdResult.ad);
			if (mQueuedCreativeAdapter != null) {
				mQueuedValidation = mQueuedCreativeAdapter.validateAd();
			}
			if (mQueuedValidation.isValid()) {
				mBrandedContent = selectBrandedContent(mQueuedAdResult.ad);
				mCreativeType = adResult.ad.getAdCreativeType();
			}
		}

		if (mAdDelegate != null) {
			mAdDelegate.onAdUpdated(getAdSlotName());
		}
	}

	@Override
	public void onAdCollapsed() {
	}

	@Override
	protected void onAdCompleted() {
		// A displayed ad reports whole seconds since the display started, so 2500 ms gives 2. Any
		// other non-idle state reports drop-off time since the attempt, and IDLE reports nothing.
		if (getDisplayState() == BaseInterstitialController.Interstitial.DisplayState.DISPLAYED_AD) {
			getReportService().reportActivityStopTime(mAdResult.ad,
					(System.currentTimeMillis() - getDisplayStartTime()) / 1000);
		} else if (getDisplayState() != BaseInterstitialController.Interstitial.DisplayState.IDLE) {
			getReportService().reportActivityDropoffTime(getAdSlotName(), mAdResult,
					(System.currentTimeMillis() - getAttemptStartTime()) / 1000);
		}
	}

	@Override
	public void onAdResized() {
	}

	@Override
	public void onClickedAd(CreativeAdapter creativeAdapter) {
		// The delegate is notified before the base controller handles the click.
		if (mAdDelegate != null) {
			mAdDelegate.onClickedAd(getAdSlotName());
		}
		super.onClickedAd(creativeAdapter);
	}

	@Override
	public void onCreativeAdapterRequestClose(CreativeAdapter creativeAdapter) {
		// In serial mode there are four cases: closing a prompt that is showing discards it; with
		// no prompt pending, the serial offer is reported not shown; a pending prompt that has not
		// loaded is reported abandoned; otherwise the prompt replaces the closed ad in the same
		// container.
		if (!mIsSerialized) {
			super.onCreativeAdapterRequestClose(creativeAdapter);
		} else {
			if (mIsDisplayingPrompt) {
				getReportService().reportDiscardedPrompt(mSerialAdResult.ad);
				// Makes the next reset() clear all serial state.
				mResetSerialState = true;
				super.onCreativeAdapterRequestClose(creativeAdapter);
			} else if (!mShouldDisplayPrompt) {
				// The serial ad was displayed and closed before the prompt ad could be shown.
				serialOfferNotShown();
				super.onCreativeAdapterRequestClose(creativeAdapter);
			} else if (!mIsPromptLoaded) {
				String impressionId = getImpressionId(mSerialAdResult, null);
				getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.AdAbandoned);
				mResetSerialState = true;
				super.onCreativeAdapterRequestClose(creativeAdapter);
			} else {
				// At this point, we should display the prompt.

				mShouldDisplayPrompt = false;

				// Timing is reported here because the container stays open and onAdCompleted is
				// not reached for this ad.
				if (getDisplayState() == BaseInterstitialController.Interstitial.DisplayState.DISPLAYED_AD) {
					getReportService().reportActivityStopTime(mAdResult.ad,
							(System.currentTimeMillis() - getDisplayStartTime()) / 1000);
				} else if (getDisplayState() != BaseInterstitialController.Interstitial.DisplayState.IDLE) {
					getReportService().reportActivityDropoffTime(getAdSlotName(), mAdResult,
							(System.currentTimeMillis() - getAttemptStartTime()) / 1000);
				}

				// Show the prompt.
				if (mPromptCreativeAdapter != null && mSerialValidation.isValid()) {
					if (AdLog.isEnabled()) {
						AdLog.d(LOG_TAG, "serial w2e displaying prompt immediately.");
					}

					// Show the prompt immediately within this callback, as onLoadedAd does for the serial ad.
					mDisplayState = BaseInterstitialController.Interstitial.DisplayState.DISPLAYED_AD;
					mIsDisplayingPrompt = true;
					mPromptCreativeAdapter.showAd(getAdContainer());

					if (mSerialAdResult != null) {
						getReportService().reportPrompted(mSerialAdResult.ad);
					}

				} else {
					// Something happened in between. Just die.
					offerNotShown();
					super.onCreativeAdapterRequestClose(creativeAdapter);
				}
			}
		}
	}

	@Override
	public void onFailedToLoadAd(CreativeAdapter creativeAdapter, String reason) {
		// A prompt failure does not fail the slot. It only clears mShouldDisplayPrompt, so the
		// next close takes the not-shown branch.
		if (creativeAdapter == mPromptCreativeAdapter) {
			mShouldDisplayPrompt = false;
			getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mSerialAdResult.ad);
		} else {
			super.onFailedToLoadAd(creativeAdapter, reason);
		}
	}

	@Override
	public void onLoadedAd(CreativeAdapter creativeAdapter) {
		// A loaded prompt is only marked ready here; it is shown later from
		// onCreativeAdapterRequestClose.
		if (creativeAdapter == mPromptCreativeAdapter) {
			if (AdLog.isEnabled()) {
				AdLog.d(LOG_TAG, "Serial w2e prompt loaded");
			}
			mIsPromptLoaded = true;
		} else {
			if (creativeAdapter == mSerialCreativeAdapter) {
				if (AdLog.isEnabled()) {
					AdLog.d(LOG_TAG, "Serial w2e ad loaded. displaying immediately.");
				}

				// The serial ad is shown at once, so the display timeout from
				// handleSerialW2EProceed is no longer needed.
				cancelDisplayTimeout();
				mIsDisplayingPrompt = false;
				mDisplayState = BaseInterstitialController.Interstitial.DisplayState.DISPLAYED_AD;
				mCreativeAdapter.showAd(getAdContainer());
			}

			// With a rotation cap of 3, the first ad raises the counter to 3 and requests "-3",
			// the serial ad raises it to 4 and requests "-4", and the next serial ad finds 4 > 3
			// and stops.
			if (mIsSerialized && mSerialCounter <= mAdResult.ad.getRotationCap()) {
				if (AdLog.isEnabled()) {
					AdLog.d(LOG_TAG, "A non-prompt ad just loaded. Making serial w2e select ads request.");
				}

				mSerialCounter = mSerialCounter + 1;
				getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), getAndUpdateRequestId(),
						getLocalTargetingParameters(), 1, this);
			}

			super.onLoadedAd(creativeAdapter);
		}
	}

	@Override
	public void onSelectAdsComplete(String requestId, List<AdSlotResult> selectAdsResults) {
		if (AdLog.isEnabled())
			AdLog.d(LOG_TAG, "Serial w2e select ads response received");
		if (!mIsSerialized) {
			if (AdLog.isEnabled())
				AdLog.e(LOG_TAG, "Ignoring select ads response because we aren't in serial w2e mode.");
			return;
		}

		// Only the response to the latest request id is used; each new serial request changes
		// mRequestId, so older responses fall to the "too late" branch.
		if (mRequestId != null && mRequestId.equals(requestId)) {
			if(selectAdsResults != null && selectAdsResults.size() != 0) {
				// Only the first result is used.
				mSerialAdResult = selectAdsResults.get(0);
				// If this result is null, the failure report below uses the current ad instead.
				// Validation therefore has to fail before that report runs.
				if (mSerialAdResult == null) {
					mSerialValidation.errorMessage = "mSerialAdResult is null";
				} else {
					mSerialValidation = validateAdModel(mSerialAdResult.ad);
				}

				if (!mSerialValidation.isValid()) {
					getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId,
							mSerialAdResult != null ? mSerialAdResult.ad : mAdResult.ad);
					if (AdLog.isEnabled())
						AdLog.d(LOG_TAG, "Serial serial line item validation.");
					return;
				}

				// Create creative adapter for the serial w2e ad.
				mSerialCreativeAdapter = createCreativeAdapter(mSerialAdResult.ad);
				if (mSerialCreativeAdapter == null) {
					mSerialValidation.errorMessage = "serialCreativeAdapter is null";
				} else {
					mSerialValidation = mSerialCreativeAdapter.validateAd();
				}

				if (!mSerialValidation.isValid()) {
					getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mSerialAdResult.ad);
					if (AdLog.isEnabled())
						AdLog.d(LOG_TAG, "Serial w2e ad model failed creative adapter validation.");
					return;
				}

				// Now create a creative adapter for the prompt.
				// The prompt is simply the MRAID content for the serial w2e ad (the ad is hidden, but the prompt is shown instead)
				AdContent mPromptContent = null;
				// No break is used, so the last PROMPT content in the list wins.
				List<AdContent> mAdContentList = mSerialAdResult.ad.getAdContents();
				for (AdContent content : mAdContentList) {
					AdContent.ContentClass contentClazz = content.getContentClass();
					if (AdContent.ContentClass.PROMPT.equals(contentClazz)) {
						mPromptContent = content;
					}
				}
				if (mPromptContent != null) {
					mPromptCreativeAdapter = new MRAIDCreativeAdapter(
							mSerialAdResult.ad, MRAIDWebView.PlacementType.Interstitial, this, getReportService(), mPromptContent);
					if(mPromptCreativeAdapter == null){
						mSerialValidation.errorMessage = "serialAdResult is null";
					}else {
						mSerialValidation = mPromptCreativeAdapter.validateAd();
					}
				} else {
					mSerialValidation.errorMessage = "Could not find prompt content";
				}

				if (!mSerialValidation.isValid()) {
					getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mSerialAdResult.ad);
					if (AdLog.isEnabled())
						AdLog.d(LOG_TAG, "Prompt creative adapter failed validation");
					return;
				}

				// loadAd then keeps the current ad and loads the prompt adapter instead.
				mShouldDisplayPrompt = true;
				mIsPromptLoaded = false;
				loadAd();
			} else {
				// A null or empty result list is reported against the ad that is currently loaded.
				getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mAdResult.ad);
			}
		} else {
			if (AdLog.isEnabled())
				AdLog.e(LOG_TAG, "Ignoring select ads response because it is too late.");
		}
	}

	@Override
	public void onUserRequestedClose(AdContainer adContainer) {
		if (getAdContainer() != adContainer) {
			// Not our problem.
			return;
		}

		// Closing before credit is granted goes to handleIncentivizedCloseBeforeCredit instead of
		// the normal close.
		if (!mRewardCreditGranted) {
			handleIncentivizedCloseBeforeCredit();
		} else {
			super.onUserRequestedClose(adContainer);
		}
	}

	@Override
	public void pauseCloseDelayTimer() {
	}

	@Override
	public void reset() {
		super.reset();
		mRewardCreditGranted = false;
		// Serial state outlives a reset unless a close path set mResetSerialState, so the
		// follow-up cycle can continue after the first ad closes.
		if (mResetSerialState) {
			resetSerialW2E();
		}
	}

	/**
	 * Uses the same three-way choice as offerNotShown, but on the serial result.
	 */
	protected void serialOfferNotShown() {
		String impressionId = getImpressionId(mSerialAdResult, null);
		if (mSerialAdResult == null) {
			getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.NoAd);
		} else if (!TextUtils.isEmpty(mSerialAdResult.serverUnfulfilledBitmask)) {
			getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult));
		} else {
			getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult,
					AdEvent.FailedAdCause.LoadFailed);
		}
	}

	@Override
	public void restartCloseDelay() {
	}

	@Override
	public void resumeCloseDelayTimer() {
	}

	@Override
	public void setCloseAllowed() {
	}

	@Override
	public void setDelegate(IncentivizedAdDelegate delegate) {
		mAdDelegate = delegate;
	}
	
	@Override
	public void setFacebookDelegate(FacebookDelegate fbDelegate){
		mFBDelegate = fbDelegate;
	}

	@Override
	public void show() {
		// show only acts from the IDLE display state. The cache is told of the display before
		// availability is checked.
		if (getDisplayState() != BaseInterstitialController.Interstitial.DisplayState.IDLE) {
			return;
		}

		mIncentivizedAdCache.onDisplayedIncentivizedAd(getAdSlotName());

		if (isAvailable()) {
			super.show(false);
		} else {
			// Report attemptAd
			getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(), mLoadState.getJsonValue(), 0L, 0,
					getImpressionId(mAdResult, null));

			// The unavailable queued ad is moved into mAdResult so the failure is reported against
			// it. Null gives NoAd, a non-empty bitmask gives Unfulfilled, and anything else gives
			// LoadFailed.
			mAdResult = mQueuedAdResult;
			// We need all of these strange intermediaries in order to deal with serialized ad content.
			// We'll leave thing like this for now.
			mQueuedAdResult = null;
			mQueuedCreativeAdapter = null;
			if (mAdResult == null) {
				handleAdFailure(AdEvent.FailedAdCause.NoAd, "call show with no ad");
			} else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
				handleAdFailure(AdEvent.FailedAdCause.Unfulfilled, "call show when unfulfilled");
			} else {
				handleAdFailure(AdEvent.FailedAdCause.LoadFailed, "call show with invalid ad");
			}
		}
	}
}
