/*
 * JsonMapper type with one int field, read and written under the JSON key "clearType".
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.core.serialization.JsonGetter;
import com.ralrolor.mobihelp.core.serialization.JsonSetter;
import com.ralrolor.mobihelp.core.serialization.JsonType;

/**
 * What ClearDataHandler clears: 200 all user data, 201 breadcrumbs, 202 custom data.
 */
@JsonType(name = "ClearDataRequest")
public class ClearDataRequest implements ServiceRequest {

	/**
	 * Defaults to 0, which is none of the three codes listed above.
	 */
	private int clearType;

	@JsonGetter(name = "clearType")
	public int getClearType() {
		return clearType;
	}

	@JsonSetter(name = "clearType")
	public void setClearType(int clearType) {
		this.clearType = clearType;
	}
}
