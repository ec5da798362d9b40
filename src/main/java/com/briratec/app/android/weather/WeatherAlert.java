/*
 * Serializable holder for one day's forecast: high and low temperatures, the probability of
 * precipitation, the degree unit and the kind of precipitation. Both enums map a value to an
 * Android string resource id. toString(Resources) resolves those ids to build a one-line
 * notification text.
 */
package com.briratec.app.android.weather;

import android.content.res.Resources;

import com.briratec.app.android.R;

import java.io.Serializable;
import java.util.Locale;

public class WeatherAlert implements Serializable{
    /**
     * Format for alert string retrieved in WeatherAlert.toString()
     * No precipitation is included if pop is 0-4
     */
    private static final String notificationFormatNoPop = "%d°/%d°%s";
    /**
     * A doubled percent sign prints a literal one; high 25, low 14 and pop 40 give "25°/14°", then
     * the unit symbol, then ", 40% " and the precipitation text.
     */
    private static final String notificationFormatWithPop = "%d°/%d°%s, %d%% %s";

    /**
     * Only the resource id is stored; the text comes from the Resources passed to toString.
     */
    public enum PrecipitationType {
        RAIN(R.string.WEATHER_PRECIPITATION_RAIN),
        SNOW(R.string.WEATHER_PRECIPITATION_SNOW),
        FLURRY(R.string.WEATHER_PRECIPITATION_FLURRY),
        SLEET(R.string.WEATHER_PRECIPITATION_SLEET),
        THUNDERSTORM(R.string.WEATHER_PRECIPITATION_THUNDERSTORM);

        private final int resId;

        PrecipitationType(int resId) {
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }
    }

    public enum DegreeType {
        FAHRENHEIT(R.string.fahrenheit),
        CELSIUS(R.string.celsius);

        private final int resId;

        DegreeType(int resId) {
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }
    }

    /**
     * Whole degrees in the unit given by degreeType, stored without any range check.
     */
    private int high;
    private int low;
    /**
     * Probability of precipitation in percent; values below 5 hide the precipitation part of
     * toString.
     */
    private int pop;

    private DegreeType degreeType;
    private PrecipitationType precipitationType;

    /**
     * Defaults are 0°/0° Celsius with pop 0, so toString shows only the temperatures.
     */
    public WeatherAlert() {
        setHigh(0);
        setLow(0);
        setPop(0);
        setDegreeType(DegreeType.CELSIUS);
        setPrecipitationType(PrecipitationType.RAIN);
    }

    /**
     * Values are stored as given. degreeType must be non-null for toString, and precipitationType
     * is read only when pop is 5 or more.
     */
    public WeatherAlert(int high, int low, int pop, DegreeType degreeType, PrecipitationType precipitationType) {
        this.setHigh(high);
        this.setLow(low);
        this.setPop(pop);
        this.setDegreeType(degreeType);
        this.setPrecipitationType(precipitationType);
    }

    public DegreeType getDegreeType() {
        return degreeType;
    }

    public int getHigh() {
        return high;
    }

    public int getLow() {
        return low;
    }

    public int getPop() {
        return pop;
    }

    public PrecipitationType getPrecipitationType() {
        return precipitationType;
    }
    public void setDegreeType(DegreeType degreeType) {
        this.degreeType = degreeType;
    }

    public void setHigh(int high) {
        this.high = high;
    }

    public void setLow(int low) {
        this.low = low;
    }

    public void setPop(int pop) {
        this.pop = pop;
    }

    public void setPrecipitationType(PrecipitationType precipitationType) {
        this.precipitationType = precipitationType;
    }
    /**
     * Locale.US keeps the number format fixed whatever the device locale; with pop 4 only the
     * temperatures and unit symbol are returned.
     */
    public String toString(Resources resources) {
        String tempDegreeSymbol = resources.getString(this.degreeType.getResId());
        if (this.pop >= 5) {
            return String.format(Locale.US, notificationFormatWithPop, this.high, this.low, tempDegreeSymbol, this.pop, resources.getString(precipitationType.getResId()));
        } else {
            return String.format(Locale.US, notificationFormatNoPop, this.high, this.low, tempDegreeSymbol);
        }
    }
}
