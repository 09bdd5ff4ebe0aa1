/*
 * Draws either a countdown timer or a progress bar into a RelativeLayout supplied by the caller,
 * and keeps it in step with playback time. initialize must run first: it stores the parent, the
 * type and the duration in milliseconds, then inflates the matching layout. For a timer, that
 * layout holds a rotating animated view and a two-digit seconds label; for a power bar, it holds a
 * ProgressBar. pause, stop and update act only on the widgets of the chosen type. Before
 * initialize the type is null, so these calls do nothing.
 */
package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.wizardofoz.R;

/**
 * General use progress helper.
 */

public class ProgressIndicator {
    private RelativeLayout mParent;
    private AdContent.ProgressType mProgressType;
    private int mDuration;
    private Animation mTimerAnimation;
    private View mAnimatedView;
    private TextView mTimerLabel;
    private Context mContext;
    private ProgressBar mPowerBar;

    @SuppressLint("NewApi")
	private void setBackgroundUniversal(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
    
    /**
     * Update the timer label
     * @param remainingSeconds
     */
    private void setTimerLabel(final int remainingSeconds) {
        // Pads to at least two digits, so 5 shows as "05"; values of 100 or more print in full.
        mTimerLabel.setText(String.format("%02d", remainingSeconds));
    }
    
    /**
     * Create the Power-Bar from the provided resources
     */
    private void setupPowerBar() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // With attachToRoot true, inflate returns mParent itself, so the cast holds and
        // findViewById searches the whole parent, not just the inflated part.
        RelativeLayout powerBarWrapper = (RelativeLayout)layoutInflater.inflate(AdResource.layout.power_bar.id(mContext), mParent, true);
        mPowerBar = (ProgressBar)powerBarWrapper.findViewById(AdResource.id.powerBar.id(mContext));
    }
    
    /**
     * Create the Timer Indicator from the provided resources
     */
    private void setupTimer() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        RelativeLayout timerWrapper = (RelativeLayout)layoutInflater.inflate(AdResource.layout.timer.id(mContext), mParent, true);
        mTimerLabel = (TextView)timerWrapper.findViewById(R.id.timerLabel);
        // The duration is in milliseconds; 15000 gives 15 and the label shows "15". A duration
        // under one second leaves the label with the layout's own text.
        int currentSeconds = mDuration / 1000;
        if (currentSeconds > 0) {
            setTimerLabel(currentSeconds);
        }
        Drawable timerDrawable = mContext.getResources().getDrawable(AdResource.drawable.timer_circle.id(mContext));
        mAnimatedView = timerWrapper.findViewById(AdResource.id.timerAnimationView.id(mContext));

        setBackgroundUniversal(mAnimatedView, timerDrawable);

        mTimerAnimation = AnimationUtils.loadAnimation(mContext, AdResource.anim.timer_rotate.id(mContext));
        mAnimatedView.startAnimation(mTimerAnimation);
    }
    
    /**
     * Initialize the ProgressIndicator by telling it where to draw itself.
     * @param displayLocation
     */
    public void initialize(final RelativeLayout displayLocation, final AdContent.ProgressType progressType, final int duration) {
        mParent = displayLocation;
        mProgressType = progressType;
        mDuration = duration;
        mContext = mParent.getContext();
        
        // Any other type draws nothing, and later update calls then match neither branch.
        if (mProgressType.equals(AdContent.ProgressType.TIMER)) {
            setupTimer();
            
        } else if (mProgressType.equals(AdContent.ProgressType.POWER_BAR)) {
            setupPowerBar();            
            
        }
    }
    
    /**
     * Pause all applicable animations
     */
    public void pause() {
        // The TIMER check ensures setupTimer ran, so mTimerAnimation is set before reset is
        // called.
        if (mProgressType != null && mProgressType.equals(AdContent.ProgressType.TIMER)) {
            mTimerAnimation.reset();
        }    
    }
    
    /**
     * Stop all applicable animations
     */
    public void stop() {
        if (mProgressType != null && mProgressType.equals(AdContent.ProgressType.TIMER)) {
            mTimerAnimation.reset();
        }
    }
    
    public void update(float currentTime) {
        if (mProgressType != null) {
            if (mProgressType.equals(AdContent.ProgressType.TIMER)) {
                // currentTime is elapsed milliseconds: a duration of 15000 with currentTime 3200.7
                // leaves 11800, shown as "11" after integer division.
                int remainingSeconds = mDuration - (int)currentTime;
                setTimerLabel(remainingSeconds / 1000);
                
            } else if (mProgressType.equals(AdContent.ProgressType.POWER_BAR)) {
                // Gives the elapsed share as a truncated percentage: 3000 of 12000 ms gives 25. A
                // zero duration makes the float division infinite or NaN, which the cast turns
                // into Integer.MAX_VALUE or 0.
                float percent = (currentTime / mDuration) * 100;
                mPowerBar.setProgress((int)percent);                
                
            }
        }
    }
}
