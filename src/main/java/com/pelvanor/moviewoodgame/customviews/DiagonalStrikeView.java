/*
 * Draws one red anti-aliased line, 4 pixels wide with round caps, across the view from its
 * top-right corner to its bottom-left corner.
 */
package com.pelvanor.moviewoodgame.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class DiagonalStrikeView extends View {
    public final Paint strokePaint;

    public DiagonalStrikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attrs, "attrs");
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(4.0F);
        paint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint = paint;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas != null) {
            // The 2-pixel inset is half the stroke width, so the round caps end exactly at the
            // view's edges instead of being clipped.
            canvas.drawLine(this.getWidth() - 2.0F, 2.0F, 2.0F, this.getHeight() - 2.0F, this.strokePaint);
        }

    }
}
