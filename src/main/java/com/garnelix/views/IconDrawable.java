/*
 * Draws a CharSequence through a StaticLayout. The layout is rebuilt whenever the text, size,
 * alignment or typeface changes, and each rebuild sets the bounds to the layout's size. Colour,
 * alpha and filter changes only touch the paint and ask for a redraw.
 */
package com.garnelix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * A drawable that draws a short text (an icon glyph) in a typeface, sized to the text.
 */
public class IconDrawable extends Drawable {
    private final Context context;
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private StaticLayout layout;

    public IconDrawable(Context context) {
        this.context = context;
        paint.density = context.getResources().getDisplayMetrics().density;
    }

    public void setText(CharSequence text) {
        // null becomes "" so the layout is never built from null text.
        this.text = text != null ? text : "";
        update();
    }

    public void setTextSize(int unit, float size) {
        // applyDimension turns a unit and value, e.g. (COMPLEX_UNIT_SP, 24), into pixels using the
        // display metrics.
        paint.setTextSize(TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics()));
        update();
    }

    public void setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
        update();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        update();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        // Colour does not change the text's size, so no rebuild is needed, only a redraw.
        invalidateSelf();
    }

    private void update() {
        // The desired width is that of the unbroken line, rounded up so StaticLayout does not wrap
        // it; for example, 23.2 px gives 24.
        int width = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
        // A spacing multiplier of 1 and an extra of 0 keep the font's line height; false leaves
        // out the font's extra padding.
        layout = new StaticLayout(text, paint, width, alignment, 1f, 0f, false);
        setBounds(0, 0, layout.getWidth(), layout.getHeight());
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        // Stays -1 until the first rebuild, meaning no intrinsic size.
        return layout != null ? layout.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return layout != null ? layout.getHeight() : -1;
    }

    @Override
    public void draw(Canvas canvas) {
        if (layout != null) {
            canvas.save();
            // The layout draws from the origin, so the canvas moves to the bounds' top-left
            // corner. save and restore undo the move for the caller.
            canvas.translate(getBounds().left, getBounds().top);
            layout.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Only the text's pixels are painted and the rest stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
