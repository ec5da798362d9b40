/*
 * Supplies the web-chart variant of ChartUtil: it picks which bundled HTML page to load and builds
 * JavaScript source strings for that page. Each data method declares a variable, then, in a $(...)
 * ready callback, checks that the matching Briratec loader exists before calling it, and otherwise
 * logs to the console. Caller values are concatenated straight into the script text, so they must
 * already be valid JavaScript expressions.
 */
package com.briratec.app.android.charts;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;
import com.briratec.rest.ActivityData;
import com.briratec.rest.Goal;
import com.briratec.rest.User;

import java.io.File;

/**
 * Chart setup for the web-based charts. Each data method returns a JavaScript snippet that hands
 * its data to the page's Briratec object once the document is ready.
 */
class AcerChartUtil extends ChartUtil {

    /**
     * INVISIBLE keeps the view's layout space while it is not shown, unlike GONE.
     */
    @Override
    void setVisibilityOnCreate(WebView chartWebView) {
        //the webview starts out hidden
        chartWebView.setVisibility(View.INVISIBLE);
    }

    /**
     * Web charts report no menu.
     */
    @Override
    public boolean showMenu() {
        return false;
    }

    /**
     * The page choice depends only on the HEART_RATE feature flag; context and rowKey are not
     * consulted.
     */
    @Override
    File getChartsHtmlFile(Context context, String rowKey) {
        File htmlFile;
        if (EnabledFeaturesUtil.Feature.HEART_RATE.isEnabled()) {
            htmlFile = new File("android_asset/html/webchart_ppg_rc4.html");
        } else {
            // web chart resource in assets folder
            htmlFile = new File("android_asset/html/webchart.html");
        }

        return htmlFile;
    }

    /**
     * Goals are written as bare numbers, and the distance entry takes the stepGoal argument. The
     * sleep goal is divided by 60.0, so a stored 480 reaches the page as 8.0.
     */
    @Override
    String getGoalsDataString(User user, double stepGoal) {
        String goalsJs = "var goalsData = {\n" +
                "  \"steps\": " + user.getGoal(Goal.Category.STEP) + ",\n" +
                "  \"duration\": " + user.getGoal(Goal.Category.ACTIVITY_MINUTES) + ",\n" +
                "  \"distance\": " + stepGoal +  ",\n" +
                "  \"calories\": " + user.getGoal(Goal.Category.CALORIE) + ",\n" +
                "  \"sleep\": " + user.getGoal(Goal.Category.SLEEP) / (60.0) +  "\n" +
                "};\n" +
                "\n" +
                "$(function () {\n" +
                "  if (Briratec && Briratec.loadGoalsData) {\n" +
                "    Briratec.loadGoalsData(goalsData);\n" +
                "  }\n" +
                "  else {\n" +
                "    console.log('Unable to load goals data.');\n" +
                "  }\n" +
                "});";

        return goalsJs;
    }

    /**
     * rawSleepData, sleepMinutes and sleepMood are inserted unquoted, so a text mood would need
     * its own quotes in the argument.
     */
    @Override
    String getSleepDataString(String rawSleepData, String sleepMinutes, String sleepMood) {
        String sleepJs = "var sleepData = " + rawSleepData + ";\n" +
                "$(function () {\n" +
                "  if (Briratec && Briratec.loadSleepData) {\n" +
                "    Briratec.loadSleepData(sleepData);\n" +
                "    Briratec.setTodaySleep(" + sleepMinutes + ", " + sleepMood + ");\n" +
                "  }\n" +
                "  else {\n" +
                "    console.log('Unable to load sleep data.');\n" +
                "  }\n" +
                "});";

        return sleepJs;
    }

    /**
     * Only sectionGroup is used, placed inside single quotes, and the call has no ready wrapper;
     * activity and period are ignored.
     */
    @Override
    String getSectionsDataString(String sectionGroup, String activity, int period) {
        return "Briratec.changeSection('" + sectionGroup + "')";
    }

    @Override
    String getActivityDataString(String formattedData, ActivityData activityData, int distanceUnit) {
        // formattedData must be a JSON object text: substring(1) drops its leading brace, so
        // {"a":1} becomes {"startDate": "","a":1}.
        String dateScale = "";
        //replace the opening brace of the data with one that also holds an empty start date
        String rawActivityData = "{" + "\"startDate\": \"" + dateScale + "\"," + formattedData.substring(1);
        // Seconds to minutes, e.g. 1800 becomes 30.0.
        double todayMinutes = activityData.getActivitySeconds() / 60.0;
        double todayDistance = activityData.getDistance();

        // Unit 0 selects conversion to kilometres; any other value passes the distance through
        // unchanged.
        if(distanceUnit == 0) {
            todayDistance = WeightsAndMeasuresUtil.convertToMetricKm(todayDistance);
        }

        String activityJs = "var activityData = " + rawActivityData + ";\n" +
                "$(function () {\n" +
                "  if (Briratec && Briratec.loadActivityData) {\n" +
                "    Briratec.loadActivityData(activityData);\n" +
                "    Briratec.setTodayActivity(" + activityData.getWalkCount() + ", " + activityData.getRunCount() + ", " + activityData.getStairCount() + ", " + todayMinutes + ", " + todayDistance + ", " + activityData.getCalories() + ");\n" +
                "  }\n" +
                "  else {\n" +
                "    console.log('Unable to load activity data.');\n" +
                "  }\n" +
                "});";

        return activityJs;
    }
}
