/*
 * Describes each chart kind the app can show as an enum constant carrying a fixed set of values: a
 * section string resource, an AppUrl key to fetch from, a title resource, a metric key, a journal
 * flag, a feature gate and a shared-preferences key. Callers read these through the getters. No
 * state changes after construction, since every field is final and set once by the constructor.
 */
package com.briratec.app.android.charts;

import com.briratec.app.android.R;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.rest.AppUrl;

public enum ChartActivityType {
    /**
     * CSS and JS carry a URL and a preferences key but -1 for both string resources, no metric key
     * and no feature, so code reading their titles must not treat -1 as a resource id.
     */
    CSS(-1, AppUrl.GET_V3_WEBCHART_CSS, -1, null, false, null, "webcharts_css"),
    JS(-1, AppUrl.GET_V3_WEBCHART_JS, -1, null, false, null, "webcharts_js"),
    /**
     * These rows through SLEEP have no feature gate (null feature) and are not journal charts, but
     * each has a URL, title, metric key and preferences key.
     */
    STEP(R.string.step_section, AppUrl.GET_V3_WEBCHART_STEPS, R.string.steps_word, "steps", false, null, "webcharts_steps"),
    DISTANCE(R.string.distance_section, AppUrl.GET_V3_WEBCHART_DISTANCE, R.string.distance_word, "distance", false, null, "webcharts_distance"),
    MINUTE(R.string.activities_section, AppUrl.GET_V3_WEBCHART_DURATION, R.string.activity_time_word, "activity", false, null, "webcharts_activity"),
    CALORIES(R.string.calories_section, AppUrl.GET_V3_WEBCHART_CALORIES, R.string.calories_burned_word, "calories", false, null, "webcharts_calories"),
    SLEEP(R.string.sleep_section, AppUrl.GET_V3_WEBCHART_SLEEP, R.string.sleep_word, "sleep", false, null, "webcharts_sleep"),
    CONTINUOUS_HEART_RATE(R.string.continuous_heartrate_section, AppUrl.GET_V3_WEBCHART_HEARTRATE, R.string.header_continuous_heart_rate, "continuous-heart-rate", false, EnabledFeaturesUtil.Feature.CONTINUOUS_HEARTRATE, "webcharts_chr"),
    HEART_RATE(R.string.heartrate_section, AppUrl.GET_V3_WEBCHART_RESTING_HEARTRATE, R.string.header_resting_heart_rate, "resting-heart-rate", false, EnabledFeaturesUtil.Feature.HEART_RATE, "webcharts_rhr"),
    /**
     * Rows from here on pass true for the journal flag and are each tied to an EnabledFeaturesUtil
     * feature.
     */
    SLEEP_QUALITY(R.string.sleepquality_section, AppUrl.GET_V3_WEBCHART_SLEEP_QUALITY, R.string.header_sleep_quality, "sleep_quality", true, EnabledFeaturesUtil.Feature.SLEEP_QUALITY_JOURNAL, "webcharts_sleep_quality"),
    MORNING_STIFFNESS(R.string.morning_stiffness_section, AppUrl.GET_V3_WEBCHART_STIFFNESS, R.string.header_morning_stiffness, "morning-stiffness", true, EnabledFeaturesUtil.Feature.MORNING_STIFFNESS_JOURNAL, "webcharts_morning_stiffness"),
    FATIGUE(R.string.fatigue_section, AppUrl.GET_V3_WEBCHART_FATIGUE, R.string.header_fatigue, "fatigue", true, EnabledFeaturesUtil.Feature.FATIGUE_JOURNAL, "webcharts_fatigue"),
    GLOBAL_ASSESSMENT_OF_RA(R.string.global_assesssment_of_ra, AppUrl.GET_V3_WEBCHART_RHEUMATOID_ARTHRITIS, R.string.header_rheumatoid_arthritis, "rheumatoid-arthritis", true, EnabledFeaturesUtil.Feature.GLOBAL_ASSESSMENT_OF_RA_JOURNAL, "webcharts_global_assessment_of_ra"),
    ANXIETY(R.string.anxiety_section, AppUrl.GET_V3_WEBCHART_ANXIETY, R.string.header_anxiety, "anxiety", true, EnabledFeaturesUtil.Feature.ANXIETY_JOURNAL, "webcharts_anxiety"),
    PAIN(R.string.pain_section, AppUrl.GET_V3_WEBCHART_PAIN, R.string.header_pain, "pain", true, EnabledFeaturesUtil.Feature.PAIN_JOURNAL, "webcharts_pain"),
    /**
     * The last four rows have no URL, no title resource (-1), no metric key and no preferences
     * key, so callers of those getters get null or -1 for them.
     */
    HYDRATION(R.string.hydration_section, null, -1, null, true, EnabledFeaturesUtil.Feature.HYDRATION_JOURNAL, null),
    WEIGHT(R.string.weight_section, null, -1, null, true, EnabledFeaturesUtil.Feature.WEIGHT_JOURNAL, null),
    DIET(R.string.diet_section, null, -1, null, true, EnabledFeaturesUtil.Feature.DIET_JOURNAL, null),
    MEDICATION(R.string.medication_section, null, -1, null, true, EnabledFeaturesUtil.Feature.MEDICATION_JOURNAL, null);

    /**
     * Fields are package-private as well as exposed by getters, so classes in this package can
     * read them directly.
     */
    final int sectionNameStringId;
    final int fragmentTitleId;
    final AppUrl appUrlKey;
    final String serviceChartMetricKey;
    final boolean isJournalChart;
    final EnabledFeaturesUtil.Feature feature;
    final String sharedPrefConstant;

    /**
     * Parameter order differs from field order: the URL comes second and the title id third, so a
     * new row must follow this signature, not the field list.
     */
    ChartActivityType(int sectionNameStringId, AppUrl appUrlKey, int fragmentTitleId, String serviceChartMetricKey, boolean isJournalChart, EnabledFeaturesUtil.Feature feature,String sharedPrefConstant) {
        this.sectionNameStringId = sectionNameStringId;
        this.appUrlKey = appUrlKey;
        this.fragmentTitleId = fragmentTitleId;
        this.serviceChartMetricKey = serviceChartMetricKey;
        this.isJournalChart = isJournalChart;
        this.feature = feature;
        this.sharedPrefConstant = sharedPrefConstant;
    }

    public AppUrl getAppUrlKey() {
        return appUrlKey;
    }

    public EnabledFeaturesUtil.Feature getFeature() {
        return feature;
    }

    public int getFragmentTitleId() {
        return fragmentTitleId;
    }

    /**
     * Returns the section name resource id, which is -1 for CSS and JS.
     */
    public int getSectionStringId() {
        return sectionNameStringId;
    }

    public String getServiceChartMetricKey() {
        return serviceChartMetricKey;
    }

    public String getSharedPrefConstant() {
        return sharedPrefConstant;
    }

    public boolean isJournalChart() {
        return isJournalChart;
    }
}
