package com.norririo.efs.wordsend4android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image with a number badge in its top right corner; 0 shows no badge.
 */
public class NumberImageView extends ImageView {
    private int m_nNum = 0;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNum(int nNum) {
        m_nNum = nNum;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (m_nNum > 0) {
            float radius = Math.min(getWidth(), getHeight()) / 4f;
            m_paint.setColor(Color.RED);
            canvas.drawCircle(getWidth() - radius, radius, radius, m_paint);
            m_paint.setColor(Color.WHITE);
            m_paint.setTextSize(radius * 1.2f);
            m_paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(String.valueOf(m_nNum), getWidth() - radius, radius * 1.4f, m_paint);
        }
    }
}
