/*
 * Draws a filled rounded rectangle with a text centred on it, configured through a fluent Builder.
 * beginConfig and endConfig return the same builder; endConfig narrows it to IShapeBuilder, so
 * only buildRoundRect can follow. The constructor copies the builder's values, so changing the
 * builder afterwards leaves drawables already built unchanged. getPaint() fills the shape, and a
 * separate textPaint draws the label.
 */
package com.garnelix.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

/**
 * A rounded rectangle with a centred text, used as a button inside a text field.
 */
public class ButtonDrawable extends ShapeDrawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int width;
    private final int height;

    private ButtonDrawable(Builder builder, String text, int color, int radius) {
        super(roundRect(radius));
        // The shape's own paint gives the fill colour, apart from the text colour.
        getPaint().setColor(color);
        this.text = text;
        this.width = builder.width;
        this.height = builder.height;
        textPaint.setColor(builder.textColor);
        textPaint.setTextSize(builder.fontSize);
        // With bold set, Typeface.create derives the bold style of the chosen font; otherwise the
        // font is used as given.
        textPaint.setTypeface(builder.bold ? Typeface.create(builder.font, Typeface.BOLD) : builder.font);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private static RoundRectShape roundRect(int radius) {
        // RoundRectShape takes eight values, an x and a y radius for each of the four corners.
        // Filling them all with radius rounds every corner alike, and the null inner rectangle
        // makes the shape solid.
        float[] radii = new float[8];
        Arrays.fill(radii, radius);
        return new RoundRectShape(radii, null, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Centres the text vertically. ascent is negative, so subtracting half of descent plus
        // ascent moves the baseline below the centre. For example, ascent -30 and descent 8 give y
        // = centre + 11.
        float y = getBounds().exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        // CENTER alignment on textPaint makes x the middle of the text.
        canvas.drawText(text, getBounds().exactCenterX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Stays -1 unless width() was called, which tells layouts the drawable has no intrinsic
        // width.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public interface IShapeBuilder {
        ButtonDrawable buildRoundRect(String text, int color, int radius);
    }

    public static class Builder implements IShapeBuilder {
        private int textColor;
        private Typeface font = Typeface.DEFAULT;
        private int fontSize;
        private boolean bold;
        private int width = -1;
        private int height = -1;

        public Builder beginConfig() {
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        public Builder fontSize(int size) {
            fontSize = size;
            return this;
        }

        public Builder bold() {
            bold = true;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public ButtonDrawable buildRoundRect(String text, int color, int radius) {
            return new ButtonDrawable(this, text, color, radius);
        }
    }
}
