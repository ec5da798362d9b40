/*
 * Service request holding one flag, forceLoad, which is read and written through a getter and a
 * setter annotated with the same name.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.core.serialization.JsonGetter;
import com.ralrolor.mobihelp.core.serialization.JsonSetter;
import com.ralrolor.mobihelp.core.serialization.JsonType;

@JsonType(name="FetchSolutionsRequest")
public class FetchSolutionsRequest implements ServiceRequest {
    private boolean forceLoad;

    /**
     * Sets false explicitly, which matches the Java default, so a freshly built request does not
     * force a load.
     */
    public FetchSolutionsRequest() {
        forceLoad = false;
    }

    @JsonGetter(name = "forceLoad")
    public boolean isForceLoad() {
        return forceLoad;
    }

    @JsonSetter(name = "forceLoad")
    public void setForceLoad(boolean forceLoad) {
        this.forceLoad = forceLoad;
    }
}
