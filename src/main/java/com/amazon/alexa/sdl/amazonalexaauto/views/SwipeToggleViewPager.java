package com.amazon.alexa.sdl.amazonalexaauto.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A {@link ViewPager} whose swiping can be turned off. Pages can still be changed from code while swiping is off.
 */
public class SwipeToggleViewPager extends ViewPager {
    private static final String TAG = SwipeToggleViewPager.class.getSimpleName();

    private boolean mIsSwipeEnabled = true;

    /**
     * Used when the pager is inflated from a layout.
     *
     * @param context the view's context.
     * @param attrs the layout attributes.
     */
    public SwipeToggleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns swiping between pages on or off.
     *
     * @param enabled true to let the user swipe, false to ignore the user's touches.
     */
    public void setSwipeEnabled(boolean enabled) {
        mIsSwipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mIsSwipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mIsSwipeEnabled && super.onTouchEvent(event);
    }
}
