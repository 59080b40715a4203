/*
 * Handles one touch sequence at a time across all child views of the player. DOWN records the
 * start and opens a VelocityTracker. MOVE becomes a swipe once past the touch slop, then drags and
 * fades the shared view. UP either animates a dismiss or a return, or treats the whole gesture as
 * a click on the touched child. The tracker is recycled at UP or CANCEL, and a null tracker marks
 * that no sequence is active.
 */
package com.pelladex.client.view;

import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.pelladex.client.R;

/**
 * Touch listener for the mini player: set on each of its child views, it swipes the given view
 * sideways and dismisses it when swiped far or fast enough; a touch without a swipe is a click on
 * the touched child (text, previous, play/pause, next). The play icon's tag (a drawable id) tells
 * pause from resume.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    private static final String LOG_TAG = SwipeDismissTouchListener.class.getSimpleName();

    public interface DismissCallbacks {
        void onDismiss(View view);

        void onTextClicked();

        void onPreviousClicked();

        void onPauseClicked();

        void onResumeClicked();

        void onNextClicked();
    }

    private final View mView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final long mAnimationTime;

    private float mDownX;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissTouchListener(View view, DismissCallbacks callbacks) {
        mView = view;
        mCallbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Sixteen times the system minimum, so only a clearly fast flick counts as a fling
        // dismiss.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mAnimationTime = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view itself moves during the swipe,
                // which would skew positions measured relative to the view.
                mDownX = event.getRawX();
                mSwiping = false;
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                return true;

            case MotionEvent.ACTION_MOVE: {
                // No DOWN was seen for this sequence, so the move is left unhandled.
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                if (!mSwiping && Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                    if (v.getParent() != null) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mSwiping) {
                    mView.setTranslationX(deltaX);
                    // Example: on a 400 px wide view, a 100 px drag gives alpha 0.5, and a drag of
                    // 200 px or more gives 0.
                    mView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / mView.getWidth()));
                }
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    return false;
                }
                if (mSwiping) {
                    float deltaX = event.getRawX() - mDownX;
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityX = mVelocityTracker.getXVelocity();
                    // Example on a 400 px view: a 250 px drag dismisses at any speed, while a 100
                    // px drag dismisses only if the velocity reaches mMinFlingVelocity and points
                    // the same way as the drag.
                    boolean dismiss = Math.abs(deltaX) > mView.getWidth() / 2
                            || (Math.abs(velocityX) >= mMinFlingVelocity && (velocityX < 0) == (deltaX < 0));
                    if (dismiss) {
                        animateDismiss(deltaX < 0);
                    } else {
                        animateBack();
                    }
                } else {
                    // No swipe since DOWN means the finger stayed within the slop, so the touched
                    // child gets its click.
                    performClick(v);
                }
                resetTracking();
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
                if (mVelocityTracker != null) {
                    // A cancelled swipe puts the view back instead of dismissing it.
                    animateBack();
                    resetTracking();
                }
                return true;
        }
        return false;
    }

    private void animateDismiss(boolean toLeft) {
        Log.d(LOG_TAG, "dismiss");
        mView.animate()
                .translationX(toLeft ? -mView.getWidth() : mView.getWidth())
                .alpha(0)
                .setDuration(mAnimationTime)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The host learns of the dismiss only after the slide-out animation ends.
                        mCallbacks.onDismiss(mView);
                        // Back in place for the next time it is shown
                        mView.setTranslationX(0);
                        mView.setAlpha(1);
                    }
                });
    }

    private void animateBack() {
        mView.animate().translationX(0).alpha(1).setDuration(mAnimationTime);
    }

    private void resetTracking() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mSwiping = false;
    }

    private void performClick(View v) {
        int id = v.getId();
        if (id == R.id.image_player_previous) {
            mCallbacks.onPreviousClicked();
        } else if (id == R.id.image_player_next) {
            mCallbacks.onNextClicked();
        } else if (id == R.id.image_player_play) {
            // The tag must be an Integer equal to the pause drawable id; any other tag, including
            // null, counts as resume.
            if (Integer.valueOf(R.drawable.ic_pause_black_24dp).equals(v.getTag())) {
                mCallbacks.onPauseClicked();
            } else {
                mCallbacks.onResumeClicked();
            }
        } else {
            // Any child id not matched above, not only the text, counts as a text click.
            mCallbacks.onTextClicked();
        }
    }
}
