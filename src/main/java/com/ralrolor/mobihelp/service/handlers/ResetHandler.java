package com.ralrolor.mobihelp.service.handlers;

import com.ralrolor.mobihelp.service.RequestException;
import com.ralrolor.mobihelp.service.codec.DeviceRegistrar;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

/**
 * Handler to process {@code ResetRequest}: drops the api key and registers the device again.
 */
public class ResetHandler extends BaseRequestHandler {

	@Override
	public void execute(ServiceRequest request) throws RequestException {
		getSettings().clearApiKey();
		final DeviceRegistrar registrar = new DeviceRegistrar(getContext(), getSettings());
		registrar.resetAndRegister();
		if (!registrar.isRegisteredWithKey()) {
			throw new RequestException("Device registration failed");
		}
	}
}
