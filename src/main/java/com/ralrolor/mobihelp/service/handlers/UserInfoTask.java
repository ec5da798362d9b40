/*
 * Saves the name and email from an UpdateUserInfoRequest into MobihelpSettings, trimmed. Each is
 * checked on its own, so a rejected email does not stop a valid name from being saved. A rejected
 * value only logs a debug message and leaves the stored value as it was.
 */
package com.ralrolor.mobihelp.service.handlers;

import android.util.Patterns;

import com.ralrolor.mobihelp.util.MobihelpSettings;
import com.ralrolor.mobihelp.util.MobihelpUtils;
import com.ralrolor.mobihelp.service.request.UpdateUserInfoRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

public class UserInfoTask extends BaseRequestHandler {

	@Override
	public void initialise() {
	}

	@Override
	public void execute(ServiceRequest dataRequest) {
		final MobihelpSettings preferences = new MobihelpSettings(context);
		UpdateUserInfoRequest request = (UpdateUserInfoRequest) dataRequest;
		final String name = request.getName();
		final String email = request.getEmail();

		if (email == null || email.trim().isEmpty()
				|| !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
			MobihelpUtils.logDebug("Invalid email not saved");
		} else {
			preferences.setEmail(email.trim());
		}

		if (name == null || name.trim().isEmpty()) {
			MobihelpUtils.logDebug("Invalid name not saved");
		} else {
			preferences.setName(name.trim());
		}

	}
}
