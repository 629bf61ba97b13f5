/*
 * Extends a vertical ScrollView so that a mostly horizontal drag is taken away from scrolling and
 * reported to the registered callback as a swipe direction. With no callback set, every touch
 * event goes straight to ScrollView.
 */
package com.drabetec.app;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.util.function.IntConsumer;

/** 竖向滚动容器：识别横向滑动并回调滑动方向。 */
final class HandouSwipeScroll extends ScrollView {
    private IntConsumer swipe;
    private float x, y;
    private boolean horizontal;

    HandouSwipeScroll(Context context) { super(context); }

    void onSwipe(IntConsumer value) { swipe = value; }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (swipe == null) return super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            x = event.getRawX();
            y = event.getRawY();
            horizontal = false;
        }
        // A drag counts as horizontal once it moves more than 55dp sideways and more than 1.5
        // times its vertical travel; at density 2, dx 120px with dy 70px qualifies, since 120 >
        // 110 and 120 > 105.
        float dx = event.getRawX() - x, dy = event.getRawY() - y;
        if (action == MotionEvent.ACTION_MOVE && !horizontal
                && Math.abs(dx) > 55 * getResources().getDisplayMetrics().density
                && Math.abs(dx) > Math.abs(dy) * 1.5) {
            horizontal = true;
            // A synthetic CANCEL makes the ScrollView abandon its own handling of the gesture, and
            // the parent is told not to intercept the rest of it.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (horizontal) {
            if (action == MotionEvent.ACTION_UP) {
                horizontal = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                // dx is measured from the DOWN position: a release to the left reports 1, and a
                // release to the right reports -1.
                swipe.accept(dx < 0 ? 1 : -1);
            } else if (action == MotionEvent.ACTION_CANCEL) horizontal = false;
            // Once the drag is horizontal, events are consumed here and never reach ScrollView
            // until UP or CANCEL ends the gesture.
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
