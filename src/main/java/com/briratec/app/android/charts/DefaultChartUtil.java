package com.briratec.app.android.charts;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;
import com.briratec.rest.ActivityData;
import com.briratec.rest.Goal;
import com.briratec.rest.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DefaultChartUtil extends ChartUtil {
    private final String TAG = "ChartUtil";

    /**
     * Defines whether the menu should be accessible in each flavor
     * The menu will only be available in the default flavor
     *
     * @return returns true
     */
    @Override
    public boolean showMenu() {
        return true;
    }

    /**
     * @return returns the chart file
     */
    @Override
    File getChartsHtmlFile(Context context, String chartFileFormat) {
        return new File(context.getFilesDir(), chartFileFormat);
    }

    /**
     * Ensures that the default webview visibility is set to visible
     *
     * @param webChartsView
     */
    @Override
    void setVisibilityOnCreate(WebView webChartsView) {
        webChartsView.setVisibility(View.VISIBLE);
    }

    /**
     * See superclass
     */
    String getActivityDataString(String activityJSON, ActivityData activityData, int distanceUnit) {
        double distance;
        // Convert to km only if user has metric units (0) for distance (API has imperial distance)
        if (distanceUnit == 0) {
            distance = WeightsAndMeasuresUtil.convertToMetricKm(activityData.getDistance());
        } else {
            distance = activityData.getDistance();
        }

        return "var testActivityData = " + activityJSON
                + "\n"
                + ";\n"
                + "Briratec.loadActivityData(testActivityData);"
                + "\n"
                + "Briratec.setTodayActivity("
                + activityData.getWalkCount() + ", "
                + activityData.getRunCount() + ", "
                + activityData.getStairCount() + ", "
                + activityData.getActivitySeconds() + ", "
                + distance + ", "
                + activityData.getCalories() + ");"
                + "\n";
    }

    /**
     * See superclass
     */
    String getGoalsDataString(User user, double distance) {
        return "var goalsData = {\n"
                + "  \"steps\": " + user.getGoal(Goal.Category.STEP) + ",\n"
                + "  \"duration\": " + user.getGoal(Goal.Category.ACTIVITY_MINUTES) + ",\n"
                + "  \"distance\": " + distance + ",\n"
                + "  \"calories\": " + user.getGoal(Goal.Category.CALORIE) + ",\n"
                + "  \"sleep\": " + user.getGoal(Goal.Category.SLEEP) / 60.0 + "\n"
                + "};\n"
                + "var goalsConfig = {\n"
                + "  \"duration\": \"minutes\",\n"
                + "  \"distance\": \"metric\",\n"
                + "  \"sleep\": \"hours\",\n"
                + "};\n"
                + "Briratec.loadGoalsData(goalsData, goalsConfig);\n";
    }

    /**
     * This function loads into the chart the sections by type
     *
     **/
    String getSectionsDataString(String activityDuration, String homeLocale, int distanceUnit) {
        ArrayList<String> chartSections = new ArrayList<>();
        String [] defaultSections = new String[] {
                                                   "steps",
                                                   "distance",
                                                   "duration",
                                                   "calories",
                                                   "sleep"
                                                };
        if (EnabledFeaturesUtil.Feature.HEART_RATE.isEnabled()) {
            chartSections.add("heartRate");
        }
        // if you don't declare it as a string array
        // collections.addAll won't be possible
        Collections.addAll(chartSections, defaultSections);

        if (EnabledFeaturesUtil.Feature.PAIN_JOURNAL.isEnabled()) {
            chartSections.add("pain");
        }
        if (EnabledFeaturesUtil.Feature.ANXIETY_JOURNAL.isEnabled()) {
            chartSections.add("anxiety");
        }
        if (EnabledFeaturesUtil.Feature.SLEEP_JOURNAL.isEnabled()) {
            chartSections.add("sleepQuality");
        }

        String loadSections = null;
        try {
            JSONObject chartsObject = new JSONObject();
            JSONArray jSections = generateSectionArray(chartSections);
            chartsObject.put("charts", jSections);
            String sectionsStr = chartsObject.toString();
            JSONObject chartOptions = generateChartOptionsObject(homeLocale, distanceUnit);
            loadSections = String.format("Briratec.loadSections(%s, '%s', %s)",
                                            sectionsStr,
                                            activityDuration,
                                            chartOptions.toString());
        } catch (JSONException exception) {
            String logMessage = String.format("Error creating loadSectionsJSON" +
                            " %s, %s, %d", activityDuration, homeLocale, distanceUnit);
            //shouldn't get an exception creating simple json objects so make sure we know if we do
            Log.e(TAG, logMessage, exception);
            Crashlytics.getInstance().core.logException(exception);
        }
        return loadSections;
    }

    /**
     * This function creates the necessary sections
     * from the defined
     * chart sections
     *
     **/
    private static JSONArray generateSectionArray(ArrayList<String> chartSections) throws JSONException {
        JSONArray jSections = new JSONArray();
        JSONObject jSection;
        for (String chartSectionTitle : chartSections) {
            jSection = new JSONObject();
            jSection.put("sectionTitle", chartSectionTitle);
            jSections.put(jSection);
        }
        return jSections;
    }

    /**
     * Generates the js object which will be used in the bootstrap methods
     *
     * @param homeLocale    The user's Locale to convert to a JSON String
     * @param distanceUnits The user's distance preference (1 imperial, 0 metric)
     **/
    private static JSONObject generateChartOptionsObject(String homeLocale, int distanceUnits) throws IllegalArgumentException, JSONException {
        String distancePref = null;

        if (distanceUnits == 1) {
            distancePref = "imperial";
        } else if (distanceUnits == 0) {
            distancePref = "metric";
        } else {
            throw new IllegalArgumentException();
        }

        JSONObject chartOptions = new JSONObject();
        chartOptions.putOpt("locale", homeLocale);
        chartOptions.putOpt("distanceUnitSystem", distancePref);
        return chartOptions;
    }

    /**
     * See superclass
     */
    String getSleepDataString(String sleepChartDataJSON, String sleepProfileDataJSON, String sleepProfileAbnormalJSON) {
        return "var sleepData = " + sleepChartDataJSON + ";\n" +
                "Briratec.loadSleepData(sleepData);\n" +
                "    Briratec.setTodaySleep(" + sleepProfileDataJSON + ", " + sleepProfileAbnormalJSON + ");" + "\n";
    }
}
