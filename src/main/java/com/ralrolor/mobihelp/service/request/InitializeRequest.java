/*
 * Builds the request sent at initialization. The app id, app secret and domain travel as plain
 * properties, while the remaining MobihelpConfig settings are packed into a JSONObject under fixed
 * upper-case keys. That object crosses serialization as a string through configJsonString and is
 * rebuilt by ApiResponse parsing on every set. The no-argument constructor leaves it an empty
 * object.
 */
package com.ralrolor.mobihelp.service.request;

import android.util.Log;

import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.core.serialization.JsonGetter;
import com.ralrolor.mobihelp.core.serialization.JsonSetter;
import com.ralrolor.mobihelp.core.serialization.JsonType;

import org.json.JSONException;
import org.json.JSONObject;

@JsonType(name = "InitializeRequest")
public class InitializeRequest implements ServiceRequest {
    private String                 appId;

    private String                 appSecret;

    private String                 domain;

    private JSONObject           configJson;
    

    public InitializeRequest() {
        configJson = new JSONObject();
    }

    /**
     * Copies the three identity fields first and then fills the config keys. If any put throws
     * JSONException, the exception is logged under the MOBIHELP tag, setConfigJson is skipped and
     * configJson stays the empty object.
     */
    public InitializeRequest(MobihelpConfig config) {
        configJson = new JSONObject();
        this.setAppId(config.getAppId());
        this.setAppSecret(config.getAppSecret());
        this.setDomain(config.getDomain());
        JSONObject json = new JSONObject();
        try {
            // Stores the enum constant's name rather than the enum, so the value round-trips as a
            // plain string.
            json.put("FEEDBACK_TYPE", config.getFeedbackType().name());
            json.put("PREFETCH_SOLUTIONS", config.getPrefetchSolutions());
            json.put("AUTOREPLY", config.isAutoReplyEnabled());
            json.put("LAUNCH_COUNT_FOR_REVIEW", config.getLaunchCountForReviewPrompt());
            json.put("APP_STORE_REVIEW_URL", config.getAppStoreReviewUrl());
            json.put("CONFIG_ENHANCED_PRIVACY_MODE_ENABLED", config.isEnhancedPrivacyModeEnabled());
            this.setConfigJson(json);
        }catch(JSONException ex){
            Log.e("MOBIHELP", "Exception occured", ex);
        }
    }
    
    @JsonSetter(name="configJsonString")
    public void setConfigJsonString(String jsonString) {
        this.configJson = new ApiResponse(jsonString).toJsonObject();
    }
    
    
    public JSONObject getConfigJson() {
        getConfigJsonString();
        return configJson;
    }

    @JsonGetter(name = "configJsonString")
    public String getConfigJsonString(){
        return configJson.toString();
    }
    
    /**
     * Null is ignored and the earlier config is kept. Other values go through their string form
     * and setConfigJsonString, so the stored object is the one ApiResponse produces, not the
     * argument itself.
     */
    public void setConfigJson(JSONObject configJson) {
        if(configJson!=null)
        setConfigJsonString(configJson.toString());
    }

    @JsonGetter(name = "appId")
    public String getAppId() {
        return appId;
    }

    @JsonGetter(name = "appSecret")
    public String getAppSecret() {
        return appSecret;
    }

    @JsonGetter(name = "domain")
    public String getDomain() {
        return domain;
    }

    @JsonSetter(name = "appId")
    public void setAppId(String appId) {
        this.appId = appId;
    }

    @JsonSetter(name = "appSecret")
    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    @JsonSetter(name = "domain")
    public void setDomain(String domain) {
        this.domain = domain;
    }
    
    /**
     * Returns only the config JSON, so the app id, secret and domain never appear in this string.
     */
    @Override
    public String toString() {
        return this.configJson.toString();
    }

}
