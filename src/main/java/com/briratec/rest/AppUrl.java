/*
 * Lists named server endpoints and URLs, each carrying the exact string key used to look it up
 * elsewhere. The first group covers chart resources. The rest cover account pages, linked-service
 * availability, status and unlink calls, and questionnaire and export requests. Callers read the
 * string through key(); there is no reverse lookup from key to constant.
 */
package com.briratec.rest;

public enum AppUrl {

    /**
     * Chart endpoints: one per metric, plus the chart version, CSS and script resources.
     */
    GET_V3_WEBCHART_STEPS("get_v3_webchart_steps"),
    GET_V3_WEBCHART_DURATION("get_v3_webchart_duration"),
    GET_V3_WEBCHART_DISTANCE("get_v3_webchart_distance"),
    GET_V3_WEBCHART_CALORIES("get_v3_webchart_calories"),
    GET_V3_WEBCHART_SLEEP("get_v3_webchart_sleep"),
    GET_V3_WEBCHART_RESTING_HEARTRATE("get_v3_webchart_resting_heartrate"),
    GET_V3_WEBCHART_HEARTRATE("get_v3_webchart_heartrate"),
    GET_V3_WEBCHART_VERSION("get_v3_webchart_version"),
    GET_V3_WEBCHART_CSS("get_v3_webchart_css"),
    GET_V3_WEBCHART_JS("get_v3_webchart_js"),
    GET_V3_WEBCHART_FATIGUE("get_v3_webchart_fatigue"),
    GET_V3_WEBCHART_STIFFNESS("get_v3_webchart_stiffness"),
    GET_V3_WEBCHART_EMOTION("get_v3_webchart_emotion"),
    GET_V3_WEBCHART_PAIN("get_v3_webchart_pain"),
    GET_V3_WEBCHART_ANXIETY("get_v3_webchart_anxiety"),
    GET_V3_WEBCHART_SLEEP_QUALITY("get_v3_webchart_sleep_quality"),
    GET_V3_WEBCHART_RHEUMATOID_ARTHRITIS("get_v3_webchart_rheumatoid_arthritis"),

    URL_PAIR_TROUBLESHOOT("url_pair_troubleshoot"),
    URL_PRIVACY_POLICY("url_privacy_policy"),
    URL_TERMS_OF_SERVICE("url_terms_of_service"),
    GET_WEBVIEW_LOGIN_URL("get_webview_login_url"),
    GET_DASHBOARD_FAQ_URLS("get_dashboard_faq_urls"),
    GET_FIT_DASHBOARD_URL("get_fit_dashboard_url"),
    URL_RECOVER_PASSWORD("url_recover_password"),
    URL_TIPS_BANNER("url_tips_banner"),
    URL_SLEEP_INFO("url_sleep_info"),
    /**
     * These keys keep mixed-case abbreviations, so lookups must match case exactly.
     */
    URL_MFP_LINK("url_MFP_link"),
    URL_RK_LINK("url_RK_link"),
    URL_EM_LINK("url_EM_link"),
    URL_WG_LINK("url_WG_link"),
    MFP_REDIRECT("MFP_redirect"),
    RK_REDIRECT("RK_redirect"),
    WG_REDIRECT("WG_redirect"),
    GET_MFP_AVAILABILITY("get_MFP_availability"),
    GET_RK_AVAILABILITY("get_RK_availability"),
    GET_EM_AVAILABILITY("get_EM_availability"),
    GET_MFP_STATUS("get_MFP_status"),
    GET_RK_STATUS("get_RK_status"),
    GET_EM_STATUS("get_EM_status"),
    GET_WG_STATUS("get_WG_status"),
    POST_MFP_UNLINK("post_MFP_unlink"),
    POST_RK_UNLINK("post_RK_unlink"),
    POST_EM_UNLINK("post_EM_unlink"),
    POST_WG_UNLINK("post_WG_unlink"),
    GET_WEATHER("get_weather"),
    URL_HELP("url_help"),
    GET_GCS_FILE("get_gcs_file"),
    POST_REQUEST_DATA_EXPORT("post_request_data_export"),
    GET_QUESTIONNAIRE_STATUS("get_questionnaire_status"),
    GET_QUESTIONNAIRE("get_questionnaire"),
    POST_QUESTIONNAIRE("post_questionnaire"),
    /**
     * Its key is spelled "acknowledgment" while the constant name has "ACKNOWLEDGEMENT"; search by
     * the key string, not the constant name.
     */
    POST_ENTITLEMENT_ACKNOWLEDGEMENT("post_entitlement_acknowledgment"),
    BABY_PROFILE("baby_profile");

    /**
     * Assigned only in the constructor, and no setter exists, so each constant's key stays fixed.
     */
    private String key;

    AppUrl(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
