/*
 * Extends ViewPager with one flag that, when cleared, makes the pager neither handle nor intercept
 * touch events, so the user cannot swipe between pages. Only touch handling is gated; the rest of
 * ViewPager behaves as usual.
 */
package es.talnetor.movil.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager cuyo deslizamiento entre páginas se puede bloquear.
 */
public class LockableViewPager extends ViewPager {

    /**
     * Starts true, so the pager acts as a plain ViewPager until setDeslizable(false) is called.
     */
    private boolean mDeslizable = true;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDeslizable(boolean deslizable) {
        mDeslizable = deslizable;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When locked, super is never called and false is returned, so the touch counts as
        // unhandled.
        return mDeslizable && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false when locked means the pager never takes gestures away from its child
        // views.
        return mDeslizable && super.onInterceptTouchEvent(ev);
    }
}
