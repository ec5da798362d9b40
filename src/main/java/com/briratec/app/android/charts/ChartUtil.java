package com.briratec.app.android.charts;

import android.content.Context;
import android.webkit.WebView;

import com.briratec.app.android.datastructures.UiType;
import com.briratec.rest.ActivityData;
import com.briratec.rest.User;

import java.io.File;

/**
 * A Util used to share common code among different flavors while
 * also enabling flavor specific code for style.  This class implements
 * the Abstract Factory.
 */
public abstract class ChartUtil {
    public static final String bundleCssFileName = "bundle.css";
    public static final String bundleJsFileName = "bundle.js";

    /**
     * Takes the correct ChartUtil based on the UI type.
     *
     * @param uiType the UI type for the current flavor
     * @return the ChartUtil object that will be used by some ChartFragments
     */
    public static ChartUtil create(UiType uiType) {
        if (uiType == UiType.ACER) {
            return new AcerChartUtil();
        } else {
            return new DefaultChartUtil();
        }
    }

    /**
     * Builds a chart file name given the chat type
     *
     * @param chartType to attach to the file name
     * @return the string of the file name
     */
    public static String fileNameBuilder(String chartType) {
        return "webchart" + chartType + ".html";
    }

    /**
     * Provides a way to remove the cached chart data.
     *
     * @param rootDir used to build the file location
     */
    public static void removeChartsCache(final File rootDir) {
        removeCssJsChartsCache(rootDir);
        for (ChartActivityType type : ChartActivityType.values()) {
            File webChartsHtmlFile = new File(rootDir, fileNameBuilder(type.getServiceChartMetricKey()));
            if (webChartsHtmlFile.exists()) {
                webChartsHtmlFile.delete();
            }
        }
    }

    /**
     * Deletes the css and js bundles from the local storage
     */
    private static void removeCssJsChartsCache(final File rootDir) {
        final File cssFile = new File(rootDir, bundleCssFileName);
        final File jsFile = new File(rootDir, bundleJsFileName);
        if (cssFile.exists()) {
            cssFile.delete();
        }
        if (jsFile.exists()) {
            jsFile.delete();
        }
    }

    /**
     * Defines whether the menu should be accessible in each flavor
     *
     * @return true if this flavor should display the menu
     */
    public abstract boolean showMenu();

    /**
     * Gives the location of the chart html file.
     *
     * @return the html file of the chart
     */
    abstract File getChartsHtmlFile(Context context, String chartFileFormat);

    /**
     * A way to ensure that if the html isn't used based on the flavor, the
     * webview won't attempt to load it.
     *
     * @param webChartsView used to ensure the default visibility is correct
     */
    abstract void setVisibilityOnCreate(WebView webChartsView);

    /**
     * A way to appropriately get the data from the data managers for each flavor
     *
     * @param activityData for the activity data
     * @param distanceUnit the user's distance unit preference
     * @return the string that will be built into html to update the charts with data
     */
    abstract String getActivityDataString(String activityData, ActivityData activityDataFetched, int distanceUnit);

    /**
     * A way to build the goals data for each flavor
     *
     * @param user current user for the application
     * @param distance the distance for the user
     * @return the string that will be built into html to update the charts with data
     */
    abstract String getGoalsDataString(User user, double distance);

    /**
     * A way to get the correct sections data for each flavor
     *
     * @param  homeLocale the current users locale
     * @return the string that will be built into html to update the charts with data
     */
    abstract String getSectionsDataString(String sectionGroup, String homeLocale,
                                          int distancePreference);

    /**
     * A way to appropriately get the data from the data managers for each flavor
     *
     * @return the string that will be built into html to update the charts with data
     */
    abstract String getSleepDataString(String sleepData, String sleepProfileData, String sleepProfileAbnormalSleepData);
}
