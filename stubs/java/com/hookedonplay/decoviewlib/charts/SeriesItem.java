// Stand-in for DecoView's SeriesItem (arc chart library): one arc series (color, value range, current value, line width), made with SeriesItem.Builder.
package com.hookedonplay.decoviewlib.charts;

public class SeriesItem {
    private final int color;
    private final float minValue;
    private final float maxValue;
    private final float initialValue;
    private final float lineWidth;
    private final boolean showPointWhenEmpty;

    private SeriesItem(Builder builder) {
        color = builder.color;
        minValue = builder.minValue;
        maxValue = builder.maxValue;
        initialValue = builder.initialValue;
        lineWidth = builder.lineWidth;
        showPointWhenEmpty = builder.showPointWhenEmpty;
    }

    public int getColor() {
        return color;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getInitialValue() {
        return initialValue;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public boolean showPointWhenEmpty() {
        return showPointWhenEmpty;
    }

    public static class Builder {
        private final int color;
        private float minValue = 0;
        private float maxValue = 100;
        private float initialValue = 0;
        private float lineWidth = 30;
        private boolean showPointWhenEmpty = false;

        public Builder(int color) {
            this.color = color;
        }

        public Builder setRange(float minValue, float maxValue, float initialValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.initialValue = initialValue;
            return this;
        }

        public Builder setLineWidth(float lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        public Builder setShowPointWhenEmpty(boolean showPointWhenEmpty) {
            this.showPointWhenEmpty = showPointWhenEmpty;
            return this;
        }

        public SeriesItem build() {
            return new SeriesItem(this);
        }
    }
}
