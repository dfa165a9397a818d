package com.norririo.efs.wordsend4android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A swipe to the right over more than a third of this layout's width on the touch view finishes
 * the screen through OnSildingFinishListener.
 */
public class SildingFinishLayout extends RelativeLayout implements View.OnTouchListener {
    private OnSildingFinishListener onSildingFinishListener;
    private float downX;

    public SildingFinishLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSildingFinishListener(OnSildingFinishListener onSildingFinishListener) {
        this.onSildingFinishListener = onSildingFinishListener;
    }

    public void setTouchView(View touchView) {
        touchView.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                && event.getRawX() - downX > getWidth() / 3f && onSildingFinishListener != null) {
            onSildingFinishListener.onSildingFinish();
        }
        return false;
    }

    public interface OnSildingFinishListener {
        void onSildingFinish();
    }
}
