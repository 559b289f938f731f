package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Small replacement for the CircleProgress library's DonutProgress (not served on Maven Central),
 * written from this app's calls: a View that draws a ring, the finished part of it as an arc from
 * the top, and the percentage in the middle.
 */
public class DonutProgress extends View {

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF m_rect = new RectF();
    // the app sets each of these right after the layout is inflated
    private int m_max;
    private float m_progress;
    private int m_finishedColor;
    private int m_unfinishedColor;
    private int m_textColor;
    private float m_textSize;
    private float m_finishedWidth;
    private float m_unfinishedWidth;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) { m_max = max; invalidate(); }

    public void setProgress(float progress) { m_progress = progress; invalidate(); }

    public void setFinishedStrokeColor(int color) { m_finishedColor = color; invalidate(); }

    public void setUnfinishedStrokeColor(int color) { m_unfinishedColor = color; invalidate(); }

    public void setTextSize(float size) { m_textSize = size; invalidate(); }

    public void setTextColor(int color) { m_textColor = color; invalidate(); }

    public void setFinishedStrokeWidth(float width) { m_finishedWidth = width; invalidate(); }

    public void setUnfinishedStrokeWidth(float width) { m_unfinishedWidth = width; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = Math.max(m_finishedWidth, m_unfinishedWidth) / 2;
        m_rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setColor(m_unfinishedColor);
        m_paint.setStrokeWidth(m_unfinishedWidth);
        canvas.drawOval(m_rect, m_paint);
        m_paint.setColor(m_finishedColor);
        m_paint.setStrokeWidth(m_finishedWidth);
        canvas.drawArc(m_rect, -90, 360f * m_progress / m_max, false, m_paint);

        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(m_textColor);
        m_paint.setTextSize(m_textSize);
        m_paint.setTextAlign(Paint.Align.CENTER);
        String text = (int) (100 * m_progress / m_max) + "%";
        canvas.drawText(text, getWidth() / 2f, (getHeight() - m_paint.ascent() - m_paint.descent()) / 2, m_paint);
    }
}
