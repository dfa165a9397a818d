package com.norririo.efs.wordsend4android;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * The channel strip: shows the left / right shade while the strip can still scroll that way.
 */
public class ColumnHorizontalScrollView extends HorizontalScrollView {
    private ImageView leftImage;
    private ImageView rightImage;

    public ColumnHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParam(Activity activity, int mScreenWidth, View content, ImageView leftShade,
                         ImageView rightShade, LinearLayout ll_more_columns, RelativeLayout rl_column) {
        leftImage = leftShade;
        rightImage = rightShade;
        showShades();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        showShades();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        showShades();
    }

    private void showShades() {
        if (leftImage != null) {
            leftImage.setVisibility(canScrollHorizontally(-1) ? View.VISIBLE : View.GONE);
            rightImage.setVisibility(canScrollHorizontally(1) ? View.VISIBLE : View.GONE);
        }
    }
}
