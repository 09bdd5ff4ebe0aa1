package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

import java.util.ArrayList;

/**
 * A class to present a full screen translucent dialog to show interstitial ad.<br>
 * This class extends from {@link Dialog} and implements {@link AdContainer}.
 */
public class InterstitialTranslucentDialog extends Dialog implements AdContainer {
	/**
	 * The close button image view
	 */
	private ImageButton mCloseButton;

	/**
	 * The delegate of this interstitial ad container
	 */
	private InterstitialAdContainerDelegate mAdContainerDelegate;

	/**
	 * The main container layout
	 */
	private RelativeLayout mContainerLayout;

	/**
	 * Flag to indicate whether current dialog is closed
	 */
	private boolean mClosed;

	/**
	 * Layout params which will show all child views centered within parent with
	 * wrap content size
	 */
	private RelativeLayout.LayoutParams mWrapContentCenteredLayoutParams;

	/**
	 * Layout params which will show all child views centered within parent with
	 * match content size
	 */
	private RelativeLayout.LayoutParams mMatchParentCenteredLayoutParams;

	/**
	 * Flag to denote whether this view is paused
	 */
	private boolean mPaused;

	/**
	 * Flag to denote whether we have received a onWindowFocusChanged(false) call. This is to make sure that
	 * we don't fire onAdContainerVisible before receiving an onWindowFocusChanged(false). We want the calls to
	 * be balanced.
	 */
	private boolean mReceivedWindowFocusChangedFalse = false;

	/**
	 * Reference to "waiting/progress" view while the ad is loaded/downloaded.
	 */
	private View mProgressBackgroundView;

	/**
	 * Constructor for creating a InterstitialTranslucentDialog
	 *
	 * @param context
	 *            The context of activity which creates this dialog
	 * @param adContainerDelegateId
	 *            The id of {@link InterstitialAdContainerDelegate} of this dialog
	 */
	public InterstitialTranslucentDialog(Context context, int adContainerDelegateId) {
		// The translucent fullscreen theme leaves no title bar and lets a transparent creative
		// show the activity behind the dialog.
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		// set audio to be controlled by music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// initialize the container layout
		mContainerLayout = new InterstitialContainerLayout(context);
		// The container fills the whole dialog, so the creative, the waiting view and overlays are
		// all laid out inside it.
		setContentView(mContainerLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// These two param objects are built once and shared. Each view added with them gets the
		// same instance, so changing one after use affects every view that holds it.
		mWrapContentCenteredLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mWrapContentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		mMatchParentCenteredLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mMatchParentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		// setup close button, default visible should be false
		setupCloseButton();

		// show waiting view (progress layout)
		showWaitingView(mMatchParentCenteredLayoutParams);

		// register this ad container
		mAdContainerDelegate = InterstitialAdContainerDelegateProvider.getDelegate(adContainerDelegateId);
		// With no delegate registered under the id, the dialog closes itself at once. Because
		// mClosed is still false when onDestroy runs inside closeAd, no destroyed callback is
		// sent.
		if (mAdContainerDelegate != null) {
			mAdContainerDelegate.onAdContainerCreated(this);
		} else {
			// After this the close button and back button paths must tolerate a null delegate; the
			// close button click does not check for it.
			closeAd();
		}
	}

	/**
	 * Builds the close button background: the pressed image while touched, the normal image
	 * otherwise.
	 */
	private Drawable closeButton() {
		Context context = getContext();
		Drawable pressed = context.getResources().getDrawable(AdResource.drawable.btn_close_on.id(context));
		Drawable normal = context.getResources().getDrawable(AdResource.drawable.btn_close_off.id(context));

		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
		drawable.addState(new int[]{android.R.attr.state_focused}, normal);
		// The wildcard state must come last, because StateListDrawable takes the first matching
		// state and the wildcard matches everything.
		drawable.addState(StateSet.WILD_CARD, normal);
		return drawable;
	}

	/**
	 * A black full-area layout with a centred spinner, shown until showAd replaces it.
	 */
	private RelativeLayout progressLayout() {
		RelativeLayout container = new RelativeLayout(getContext());
		container.setBackgroundColor(Color.BLACK);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.setLayoutParams(layoutParams);

		ProgressBar progressBar = new ProgressBar(getContext());
		progressBar.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		container.addView(progressBar, progressParams);
		return container;
	}

	/**
	 * Remove all children from the container except the closeButton.
	 */
	private void resetContainerContent() {
		if (mContainerLayout == null || mContainerLayout.getChildCount() == 0) {
			return;
		}

		// The count is read once before the loop. Nothing is removed inside the loop, so the
		// indices stay valid.
		final int childCount = mContainerLayout.getChildCount();

		// Can't use iterator here because we are updating the container as
		// we are iterating through the children.
		ArrayList<View> removeViews = new ArrayList<View>();
		for (int i = 0; i < childCount; ++i) {
			View child = mContainerLayout.getChildAt(i);
			if (child != mCloseButton) {
				removeViews.add(child);
			}
		}

		// Removal happens in a second pass so that removing children cannot shift the indices of
		// views still to be checked.
		for (View child : removeViews) {
			mContainerLayout.removeView(child);
		}
	}

	@SuppressLint("NewApi")
	private void setupCloseButton() {
		mCloseButton = new ImageButton(getContext());
		// setBackground exists only from API 16 on. Older devices need the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mCloseButton.setBackground(closeButton());
		} else {
			mCloseButton.setBackgroundDrawable(closeButton());
		}

		// The button stays GONE until the delegate calls showCloseButton, which keeps the user
		// from closing during the waiting view.
		mCloseButton.setVisibility(View.GONE);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This does not check mAdContainerDelegate for null, unlike onBackPressed.
				mAdContainerDelegate.onUserRequestedClose(InterstitialTranslucentDialog.this);
			}
		});

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The button is pinned to the top-right corner of the container.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		// add the close button to container
		mContainerLayout.addView(mCloseButton, layoutParams);
	}

	private void showWaitingView(RelativeLayout.LayoutParams layoutParams) {
		mProgressBackgroundView = progressLayout();
		mProgressBackgroundView.setVisibility(View.VISIBLE);
		mContainerLayout.addView(mProgressBackgroundView, layoutParams);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.meldelix.sdk.mobileads.AdContainer#closeAd()
	 */
	@Override
	public void closeAd() {
		// onDestroy runs before mClosed is set, so a direct closeAd clears the views but never
		// calls onAdContainerDestroyed. Only a later onDestroy call, for example from the dialog's
		// owner, sends that callback.
		onDestroy();
		mClosed = true;
		dismiss();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.meldelix.sdk.mobileads.AdContainer#hideCloseButton()
	 */
	@Override
	public void hideCloseButton() {
		// INVISIBLE keeps the button's layout space, unlike the GONE used at setup.
		mCloseButton.setVisibility(View.INVISIBLE);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.meldelix.sdk.mobileads.AdContainer#hideOverlay(android.view.View)
	 */
	@Override
	public void hideOverlay(View view) {
		// remove from view hierarchy
		if (null != view && view.getParent() == mContainerLayout) {
			// Only views that are direct children of this container are removed; other views are
			// left alone.
			mContainerLayout.removeView(view);
		}
	}

	/**
	 * Overrides the back button and fires {@link InterstitialAdContainerDelegate#onUserRequestedClose(AdContainer)}
	 * to the delegate.
	 */
	@Override
	public void onBackPressed() {
		// The delegate may be null.
		if(mAdContainerDelegate != null) mAdContainerDelegate.onUserRequestedClose(this);
	}

	/**
	 * Removes all views from the container and, once the ad is closed, notifies the delegate that
	 * this container is destroyed.
	 */
	public void onDestroy() {
		// reset container content
		if(mContainerLayout != null) {
			// This also removes mCloseButton, so show methods that bring it to front after this
			// point act on a detached view.
			mContainerLayout.removeAllViews();
		}

		// The destroyed callback is sent only once closeAd has marked the dialog closed.
		if(mClosed) {
			if(mAdContainerDelegate != null) {
				mAdContainerDelegate.onAdContainerDestroyed(this);
			}
		}
	}

	/**
	 * Overridden to call {@link com.meldelix.sdk.mobileads.InterstitialAdContainerDelegate#onAdContainerVisible(AdContainer)}
	 * to notify the delegate that the ad has been displayed. We want to fire the callback once onWindowFocusChanged
	 * is called with true value after onWindowFocusChanged is called with false value.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Losing focus arms the visibility callback, so a true after a false fires
		// onAdContainerVisible once per round trip. A first true with no preceding false does
		// nothing.
		if(!hasWindowFocus) {
			mReceivedWindowFocusChangedFalse = true;
		} else {
			// While paused, regaining focus leaves the flag armed, so the callback fires on the
			// first focus gain after unpausing.
			if(!mPaused && mReceivedWindowFocusChangedFalse) {
				// The delegate may be null.
				if(mAdContainerDelegate != null) {
					mAdContainerDelegate.onAdContainerVisible(this);
				}
				mReceivedWindowFocusChangedFalse = false;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.meldelix.sdk.mobileads.AdContainer#showAd(android.view.View)
	 */
	@Override
	public void showAd(View creativeView) {
		// Remove any set progress view and destroy
		if (mProgressBackgroundView != null) {
			// The waiting view is detached from whatever parent holds it and then dropped, so a
			// second showAd skips this step.
			ViewGroup parent = (ViewGroup) mProgressBackgroundView.getParent();
			if (parent != null) {
				parent.removeView(mProgressBackgroundView);
			}
			mProgressBackgroundView = null;
		}

		// reset container content
		resetContainerContent();

		// show ad creative
		mContainerLayout.addView(creativeView, mMatchParentCenteredLayoutParams);
		// The creative is added after the close button, so without this it would draw over the
		// button.
		mContainerLayout.bringChildToFront(mCloseButton);

		// Set the container background to transparent if this is a transparent MRAID creative.
		if (creativeView instanceof MRAIDWebView && ((MRAIDWebView)creativeView).isTransparent()) {

			// The container is made fully transparent so the translucent dialog theme shows
			// through. It is never set back for later non-transparent creatives.
			mContainerLayout.setBackgroundColor(0x00000000);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.meldelix.sdk.mobileads.AdContainer#showAdOverlay(android.view
	 * .View)
	 */
	@Override
	public void showAdOverlay(View view) {
		// With no layout params, RelativeLayout applies its default wrap-content params anchored
		// top-left.
		mContainerLayout.addView(view);
		view.bringToFront();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.meldelix.sdk.mobileads.AdContainer#showAdOverlayCentred(android.view
	 * .View)
	 */
	@Override
	public void showAdOverlayCentred(View view) {
		mContainerLayout.addView(view, mWrapContentCenteredLayoutParams);
		view.bringToFront();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.meldelix.sdk.mobileads.AdContainer#showCloseButton()
	 */
	@Override
	public void showCloseButton() {
		// The button is brought to front so views added after it, such as overlays, do not cover
		// it.
		mCloseButton.setVisibility(View.VISIBLE);
		mCloseButton.bringToFront();
	}
}
