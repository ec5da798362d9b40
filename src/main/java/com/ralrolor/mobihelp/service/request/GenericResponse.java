/*
 * Response holding a numeric status, a message and a JSON payload. The payload is kept as a
 * JSONObject but crosses serialization as a string through the jsonString property. Both ways of
 * replacing it, setJsonString and setJson, rebuild it by ApiResponse parsing.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.core.serialization.JsonGetter;
import com.ralrolor.mobihelp.core.serialization.JsonSetter;
import com.ralrolor.mobihelp.core.serialization.JsonType;

import org.json.JSONObject;

@JsonType(name = "GenericResponse")
public class GenericResponse implements Response {
    private int status;
    private String message;
    private JSONObject json;
    
    public GenericResponse(){
        this.json = new JSONObject();
    }
    
    @JsonSetter(name="jsonString")
    public void setJsonString(String jsonString) {
        this.json = new ApiResponse(jsonString).toJsonObject();
    }
    
    /**
     * Success means a status of exactly 0, which is also the int default. A response whose status
     * was never set therefore reports success, while status 1 gives false.
     */
    public boolean isSuccess() {
        return getStatus() == 0;
    }
    
    public JSONObject getJson() {
        getJsonString();
        return json;
    }
    
    @JsonGetter(name = "jsonString")
    public String getJsonString(){
        return json.toString();
    }
    /**
     * A null argument is ignored and the previous payload is kept. Any other object is turned into
     * a string and rebuilt through setJsonString.
     */
    public void setJson(JSONObject json) {
        if(json!=null)
            setJsonString(json.toString());
    }
    
    @JsonGetter(name="status")
    public int getStatus() {
        return status;
    }
    @JsonSetter(name="status")
    public void setStatus(int status) {
        this.status = status;
    }
    @JsonSetter(name="message")
    public void setMessage(String message) {
        this.message = message;
    }
    

}
