/*
 * Turns a forecast JSON response into a WeatherAlert for its first forecast day. The path
 * forecast, simpleforecast, forecastday[0] must exist, and that day must hold icon, pop, and high
 * and low objects keyed by unit name; any missing key throws JSONException to the caller. The
 * user's units choose both the temperature key read and the alert's degree type. A static table
 * maps the icon string to a precipitation kind.
 */
package com.briratec.app.android.weather;

import com.briratec.rest.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherAlertBuilder {
    /**
     * Filled once in the static block and only read afterwards; icons not in it map to null.
     */
    private static final Map<String, WeatherAlert.PrecipitationType> precipitationMap;
    private static final String ICON_KEY = "icon";
    private static final String POP_KEY = "pop";
    private static final String HIGH_KEY = "high";
    private static final String LOW_KEY = "low";
    private static final String CELSIUS_KEY = "celsius";
    private static final String FAHRENHEIT_KEY = "fahrenheit";
    private static final String FORECAST_KEY = "forecast";
    private static final String SIMPLE_FORECAST_KEY = "simpleforecast";
    private static final String FORECAST_DAY_KEY = "forecastday";
    private static final int FIRST_DAY_INDEX = 0;

    static {
        precipitationMap = new HashMap<>();

        // Plain rain and every dry-weather icon (clear, sunny, cloudy, fog and so on) share RAIN,
        // so such a day shows rain text whenever pop is 5 or more.
        precipitationMap.put("rain", WeatherAlert.PrecipitationType.RAIN);
        precipitationMap.put("chancerain", WeatherAlert.PrecipitationType.RAIN);
        precipitationMap.put("clear", WeatherAlert.PrecipitationType.RAIN);
        precipitationMap.put("cloudy", WeatherAlert.PrecipitationType.RAIN);
        precipitationMap.put("fog", WeatherAlert.PrecipitationType.RAIN);
        precipitationMap.put("hazy", WeatherAlert.PrecipitationType.RAIN);
        precipitationMap.put("mostlycloudy", WeatherAlert.PrecipitationType.RAIN);
        precipitationMap.put("mostlysunny", WeatherAlert.PrecipitationType.RAIN);
        precipitationMap.put("partlycloudy", WeatherAlert.PrecipitationType.RAIN);
        precipitationMap.put("partlysunny", WeatherAlert.PrecipitationType.RAIN);
        precipitationMap.put("sunny", WeatherAlert.PrecipitationType.RAIN);
        precipitationMap.put("unknown", WeatherAlert.PrecipitationType.RAIN);

        // Snow, sleet, flurries and thunderstorms each have a plain and a "chance" icon, and both
        // map to the same kind.
        precipitationMap.put("chancesnow", WeatherAlert.PrecipitationType.SNOW);
        precipitationMap.put("snow", WeatherAlert.PrecipitationType.SNOW);

        precipitationMap.put("chancesleet", WeatherAlert.PrecipitationType.SLEET);
        precipitationMap.put("sleet", WeatherAlert.PrecipitationType.SLEET);

        precipitationMap.put("chanceflurries", WeatherAlert.PrecipitationType.FLURRY);
        precipitationMap.put("flurries", WeatherAlert.PrecipitationType.FLURRY);

        precipitationMap.put("chancetstorms", WeatherAlert.PrecipitationType.THUNDERSTORM);
        precipitationMap.put("tstorms", WeatherAlert.PrecipitationType.THUNDERSTORM);
    }

    /**
     * Example: METRIC units, high {celsius: 22}, low {celsius: 12}, pop 30 and icon "chancesnow"
     * give 22/12 Celsius, pop 30, SNOW.
     */
    public static WeatherAlert build(JSONObject json, User.Units units) throws JSONException{
        JSONObject dayForecast = json.getJSONObject(FORECAST_KEY)
                .getJSONObject(SIMPLE_FORECAST_KEY)
                .getJSONArray(FORECAST_DAY_KEY)
                .getJSONObject(FIRST_DAY_INDEX);
        JSONObject highJSON = dayForecast.getJSONObject(HIGH_KEY);
        JSONObject lowJSON = dayForecast.getJSONObject(LOW_KEY);
        String icon = dayForecast.getString(ICON_KEY);
        int pop = dayForecast.getInt(POP_KEY);
        // Any units value other than METRIC, including null, reads the Fahrenheit values.
        String degreeTypeKey = (units == User.Units.METRIC) ? CELSIUS_KEY : FAHRENHEIT_KEY;
        int high = highJSON.getInt(degreeTypeKey);
        int low = lowJSON.getInt(degreeTypeKey);
        WeatherAlert.DegreeType degreeType = (units == User.Units.METRIC) ? WeatherAlert.DegreeType.CELSIUS : WeatherAlert.DegreeType.FAHRENHEIT;
        // An icon missing from the table gives a null precipitation type, which toString reads
        // only when pop is 5 or more.
        return new WeatherAlert(high, low, pop, degreeType, precipitationMap.get(icon));
    }
}
