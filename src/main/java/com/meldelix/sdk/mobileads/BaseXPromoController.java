package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdEvent.DisplayState;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.RestartState;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Provides implementation for an ad controller that is used for XPromo.
 */
abstract class BaseXPromoController extends BaseAdSlotController implements SelectAdsListener {
	// Static
	private static final String LOG_TAG = BaseXPromoController.class.getSimpleName();

	// Members - Private
	private LoadState mLoadState = LoadState.IDLE;
	/**
	 * Null until the first loadAd; kept across later loads so every retry reports under the same
	 * id, and cleared only by reset.
	 */
	private String mRequestId = null;
	private FailedLoadAdCause mFailedLoadCause = null;
	private AdSlotResult mAdResult = null;

	/**
	 * The load state of the XPromo.
	 */
	enum LoadState {
		IDLE("idle"),
		LOADING_AD("loading"),
		AD_READY("ready"),
		FAILED("failed");

		private final String mJsonValue;

		LoadState(String jsonValue) {
			mJsonValue = jsonValue;
		}

		/**
		 * Get the JSON value for the load state.
		 * @return Json value for the load state.
		 */
		public String getJsonValue() {
			return mJsonValue;
		}

		/**
		 * Determines whether the load state indicates a completed load ad operation.
		 * @return True if the state is AD_READY or FAILED. False otherwise.
		 */
		public boolean hasCompletedLoading() {
			if (this == AD_READY || this == FAILED) {
				return true;
			}

			return false;
		}
	}

	/**
	 * Creates a new instance of {@link BaseAdSlotController} and initializes it with the {@link Activity} and
	 * {@link BaseAdSlotControllerParameters} provided.
	 * @param activity The {@link Activity} for the {@link BaseAdSlotController}.
	 * @param parameters The {@link BaseAdSlotControllerParameters} for the {@link BaseAdSlotController}.
	 */
	public BaseXPromoController(Activity activity, BaseXPromoControllerParameters parameters) {
		super(activity, parameters);
	}

	/**
	 * Clean up all associated resources.
	 */
	public void destroy() {
		reset();
	}

	/**
	 * Returns the AdSlotResult.
	 *
	 * @return The AdSlotResult if it was retrieved, null otherwise.
	 */
	protected AdSlotResult getAdResult() {
		if (mAdResult == null) {
			if (AdLog.isEnabled()) {
				AdLog.e(LOG_TAG, "XPromo ad has not been retrieved");
			}
		}
		return mAdResult;
	}

	/**
	 * Returns the LoadState.
	 *
	 * @return The LoadState indicating the current load state of the XPromo.
	 */
	protected LoadState getLoadState() {
		return mLoadState;
	}

	/**
	 * Returns the RequestId.
	 *
	 * @return The RequestId provided during the loadAd operation.
	 */
	protected String getRequestId() {
		return mRequestId;
	}

	protected void handleAdFailure(FailedLoadAdCause failedLoadCause, String errorMessage) {
		// Only a load in progress can fail; once the state is AD_READY, FAILED or IDLE this is a
		// no-op, so the delegate is notified at most once per load.
		if (mLoadState == LoadState.LOADING_AD) {
			mLoadState = LoadState.FAILED;
			mFailedLoadCause = failedLoadCause;
			// A null cause is recorded as AdAbandoned so reportUnfulfilled never reads a null
			// cause in the FAILED state.
			if (mFailedLoadCause == null) {
				mFailedLoadCause = FailedLoadAdCause.AdAbandoned;
			}

			getReportService().reportFailedLoadAd(getAdSlotName(), // slotName
					mAdResult, // adSlotResult
					getAdSlotType(), // viewType
					false, // isIncentivized
					System.currentTimeMillis() - mLoadStartTime, // loadDuration
					mFailedLoadCause, // failedLoadCause
					errorMessage, // errorMessage
					1, // trigger
					DisplayState.Idle, // displayState
					RestartState.Never); // restartType

			notifyDelegateFailedToLoadAd();
		}
	}

	protected void loadAd() {
		// The start time set here is what the failure and loaded reports subtract to get the load
		// duration.
		mLoadState = LoadState.LOADING_AD;
		mLoadStartTime = System.currentTimeMillis();

		if (mRequestId == null) {
			mRequestId = UUID.randomUUID().toString();
		}

		// Report the load ad request.
		getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId, false);

		// Query for the unit.
		getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), mRequestId, getLocalTargetingParameters(), 1, this);
	}

	/**
	 * Used by subclasses to notify delegates that they failed to load an ad.
	 */
	abstract void notifyDelegateFailedToLoadAd();

	/**
	 * Used by subclasses to notify delegates that an ad has been loaded.
	 */
	abstract void notifyDelegateLoadedAd();


	@Override
	public void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlotResults) {
		// Ensure that the request Ids match.
		if (mRequestId == null || !mRequestId.equals(requestId)) {
			return;
		}

		// Cleared before the lookup so an empty result list leaves no result from an earlier load
		// behind.
		mAdResult = null;
		if (adSlotResults.size() > 0) {
			mAdResult = adSlotResults.get(0);
		}

		if (mAdResult == null) {
			handleAdFailure(FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null");
		} else {
			// Initialize the ad if the AdResult came back with no errors.
			if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
				handleAdFailure(FailedLoadAdCause.Unfulfilled, mAdResult.errorMessage);
			} else {
				if (mAdResult.ads.size() == 0) {
					handleAdFailure(FailedLoadAdCause.InvalidSelectAdsResult, mAdResult.errorMessage);
				} else {
					AdValidation adValidation = validateAdModel(mAdResult.ad);
					if (!adValidation.isValid()) {
						handleAdFailure(FailedLoadAdCause.LoadLineItemFailed, adValidation.errorMessage);
					} else {
						mLoadState = LoadState.AD_READY;
						getReportService().reportLoadedAd(
								mAdResult.ad, // adModelEntity
								false, // reportPossibleReasons
								false, // allowDefaultSdkCreative
								(System.currentTimeMillis() - mLoadStartTime), // loadDuration
								0, // loadAttemptsDelta
								1, // trigger
								DisplayState.Idle, // displayState
								RestartState.Never); // restartType
						notifyDelegateLoadedAd();
					}
				}
			}
		}
	}

	/**
	 * Used to report an unfulfilled ad.
	 */
	public void reportUnfulfilled() {
		FailedAdCause failedAdCause = null;
		// IDLE means nothing was requested, LOADING_AD means the caller gave up before completion,
		// and any other state, which is AD_READY, means the ad was ready but not shown.
		if (mLoadState == LoadState.IDLE) {
			failedAdCause = FailedAdCause.NoAd;
		} else if (mLoadState == LoadState.LOADING_AD) {
			failedAdCause = FailedAdCause.AdAbandoned;
		} else if (mLoadState == LoadState.FAILED) {
			// Only a load that failed because the server marked it unfulfilled is reported as
			// Unfulfilled; every other load failure counts as LoadFailed.
			if (mFailedLoadCause == FailedLoadAdCause.Unfulfilled) {
				failedAdCause = FailedAdCause.Unfulfilled;
			} else {
				failedAdCause = FailedAdCause.LoadFailed;
			}
		}
		else {
			failedAdCause = FailedAdCause.DisplayFailed;
		}

		if (failedAdCause == FailedAdCause.Unfulfilled) {
			String unfulfilledMask = getUnfulfilledMask(mAdResult);
			getReportService().reportUnfulfilled(getAdSlotName(), // adSlotName
					getImpressionId(getAdResult(), getRequestId()), // impressionId
					unfulfilledMask); // unfulfilledMask
		} else {
			getReportService().reportUnavailable(getAdSlotName(), // adSlotName
					getImpressionId(getAdResult(), getRequestId()), // impressionId
					mAdResult, // impressionObject
					failedAdCause); // failedAdCause
		}
	}

	/**
	 * Resets the controller to its original state.
	 */
	protected void reset() {
		// Clearing the request id makes any in-flight selectAds response fail the id check in
		// onSelectAdsComplete.
		mLoadState = LoadState.IDLE;
		mAdResult = null;
		mRequestId = null;
		mFailedLoadCause = null;
	}
}
