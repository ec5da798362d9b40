/*
 * Registers the user's name and email through DeviceRegistrar and turns the returned status into
 * settings changes or exceptions.
 */
package com.ralrolor.mobihelp.service.handlers;

import android.util.Log;

import com.ralrolor.mobihelp.exception.InvalidAppException;
import com.ralrolor.mobihelp.service.RequestException;
import com.ralrolor.mobihelp.service.codec.DeviceRegistrar;
import com.ralrolor.mobihelp.service.request.RegistrationRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.util.ErrorMessage;

/**
 * Handler to process {@code RegistrationRequest}: registers the user with the help desk and maps
 * the server's status_code (20 email required, 30 invalid domain, 50 account deleted).
 */
public class RegistrationHandler extends BaseRequestHandler {

	@Override
	public void execute(ServiceRequest dataRequest) throws RequestException {
		final RegistrationRequest request = (RegistrationRequest) dataRequest;
		final DeviceRegistrar registrar = new DeviceRegistrar(getContext(), getSettings());
		final int status = registrar.registerUser(request.getName(), request.getEmail());
		switch (status) {
			// Only the fields that were given are saved, so a request with just an email keeps the
			// stored name.
			case 0:
				if (request.getName() != null) {
					getSettings().setName(request.getName());
				}
				if (request.getEmail() != null) {
					getSettings().setEmail(request.getEmail());
				}
				break;
			// Only logs; the request ends normally, so it is not kept for a retry.
			case 20:
				Log.w("MOBIHELP", "An email is required to register the user");
				break;
			// Statuses 30 and 50 throw InvalidAppException with the matching ErrorMessage; any
			// other status throws RequestException, which keeps the request for a retry.
			case 30:
				throw new InvalidAppException(ErrorMessage.INVALID_APP_CREDENTIALS);
			case 50:
				throw new InvalidAppException(ErrorMessage.APP_DELETED);
			default:
				throw new RequestException("User registration failed");
		}
	}
}
