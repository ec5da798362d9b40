/*
 * Maps each ServiceRequest subtype to the handler that runs it, and gives every handler the
 * context, intent and settings it works with. createHandler builds the handler and fills those
 * fields after construction, so a subclass does its setup in initialise(), which init() calls,
 * rather than in its constructor. Handlers report results through local broadcasts and call
 * checkState() before work that needs the network and a registered device; a RequestException from
 * there means the request is kept for a retry.
 */
package com.ralrolor.mobihelp.service.handlers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrolor.mobihelp.service.RequestException;
import com.ralrolor.mobihelp.service.codec.DeviceRegistrar;
import com.ralrolor.mobihelp.service.request.AddCustomDataRequest;
import com.ralrolor.mobihelp.service.request.AnalyticsRequest;
import com.ralrolor.mobihelp.service.request.ClearDataRequest;
import com.ralrolor.mobihelp.service.request.CloseTicketRequest;
import com.ralrolor.mobihelp.service.request.FetchSolutionsRequest;
import com.ralrolor.mobihelp.service.request.FetchTicketsRequest;
import com.ralrolor.mobihelp.service.request.FileDeletionRequest;
import com.ralrolor.mobihelp.service.request.InitializeRequest;
import com.ralrolor.mobihelp.service.request.MarkAsReadRequest;
import com.ralrolor.mobihelp.service.request.NotesRequest;
import com.ralrolor.mobihelp.service.request.RegistrationRequest;
import com.ralrolor.mobihelp.service.request.ResetRequest;
import com.ralrolor.mobihelp.service.request.RetryRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.SubmitRequest;
import com.ralrolor.mobihelp.service.request.SyncRequest;
import com.ralrolor.mobihelp.service.request.TicketCreateRequest;
import com.ralrolor.mobihelp.service.request.UpdateUserInfoRequest;
import com.ralrolor.mobihelp.service.request.VotingRequest;
import com.ralrolor.mobihelp.util.ActionLauncher;
import com.ralrolor.mobihelp.util.MobihelpSettings;
import com.ralrolor.mobihelp.util.MobihelpUtils;

/**
 * Base of the request handlers: the factory that picks the handler for a request, and the
 * context, settings and result broadcasts the handlers share. init() calls initialise(), so a
 * handler overrides whichever it likes.
 */
public abstract class BaseRequestHandler implements RequestHandler {

	/**
	 * Protected and set directly by createHandler; getContext() returns the same object.
	 */
	protected Context context;
	private Intent intent;
	private MobihelpSettings settings;

	/**
	 * Null for a request no handler takes.
	 */
	public static RequestHandler createHandler(Context context, Intent intent, ServiceRequest request,
			MobihelpSettings settings) {
		// The instanceof tests run top to bottom and the first match wins; a request matching none
		// leaves handler null.
		BaseRequestHandler handler = null;
		if (request instanceof InitializeRequest) {
			handler = new ConfigSyncHandler();
		} else if (request instanceof FetchTicketsRequest) {
			handler = new TicketSyncTask();
		} else if (request instanceof TicketCreateRequest) {
			handler = new TicketCreateHandler();
		} else if (request instanceof NotesRequest) {
			handler = new AddNoteHandler();
		} else if (request instanceof CloseTicketRequest) {
			handler = new CloseTicketHandler();
		} else if (request instanceof MarkAsReadRequest) {
			handler = new MarkAsReadHandler();
		} else if (request instanceof FetchSolutionsRequest) {
			handler = new SolutionsSyncHandler();
		} else if (request instanceof VotingRequest) {
			handler = new ArticleVoteTask();
		} else if (request instanceof RegistrationRequest) {
			handler = new RegistrationHandler();
		} else if (request instanceof UpdateUserInfoRequest) {
			handler = new UserInfoTask();
		} else if (request instanceof AnalyticsRequest) {
			handler = new UserInfoHandler();
		} else if (request instanceof AddCustomDataRequest) {
			handler = new CustomDataHandler();
		} else if (request instanceof SubmitRequest) {
			handler = new BreadcrumbHandler();
		} else if (request instanceof ClearDataRequest) {
			handler = new ClearDataHandler();
		} else if (request instanceof FileDeletionRequest) {
			handler = new DeleteFileHandler();
		} else if (request instanceof ResetRequest) {
			handler = new ResetHandler();
		} else if (request instanceof RetryRequest) {
			handler = new RetryHandler();
		} else if (request instanceof SyncRequest) {
			handler = new SyncHandler();
		}
		if (handler != null) {
			handler.context = context;
			handler.intent = intent;
			// A null settings argument gets a new MobihelpSettings built from the context, so
			// getSettings() is never null for a handler made here.
			handler.settings = settings != null ? settings : new MobihelpSettings(context);
		}
		return handler;
	}

	@Override
	public void init() {
		// A subclass may override either method; overriding init() without calling through skips
		// initialise(), as MarkAsReadHandler does.
		initialise();
	}

	public void initialise() {
	}

	@Override
	public abstract void execute(ServiceRequest request) throws RequestException;

	protected Context getContext() {
		return context;
	}

	protected Intent getIntent() {
		return intent;
	}

	protected MobihelpSettings getSettings() {
		return settings;
	}

	/**
	 * The screens listen through the local broadcast manager.
	 */
	protected LocalBroadcastManager getBroadcastManager() {
		return ActionLauncher.getBroadcastManager(context);
	}

	/**
	 * Returns the same manager as getBroadcastManager().
	 */
	protected LocalBroadcastManager getBroadcastContext() {
		return getBroadcastManager();
	}

	/**
	 * Success and failure use different ActionLauncher calls with the same action and message, and
	 * null as the fourth argument in both.
	 */
	protected void sendSuccess(String action, String message) {
		ActionLauncher.broadcastSuccess(context, action, message, null);
	}

	protected void sendFailure(String action, String message) {
		ActionLauncher.broadcast(context, action, message, null);
	}

	/**
	 * Makes sure a call on the device's tickets can go out now: there is a network, and the device
	 * is registered (registering it here if it isn't yet). Otherwise the request is kept for a
	 * retry.
	 */
	protected void checkState() throws RequestException {
		// The network is checked first, so an offline device throws before any registration
		// attempt.
		if (!MobihelpUtils.isNetworkAvailable(context, false)) {
			throw new RequestException("No network connection");
		}
		// An empty api key means the device is not registered yet; with a key and a network,
		// checkState returns without any further call.
		if (settings.getApiKey().isEmpty()) {
			DeviceRegistrar registrar = new DeviceRegistrar(context, settings);
			registrar.resetAndRegister();
			// The key is checked again after resetAndRegister; without one the request stays
			// pending for a retry.
			if (!registrar.isRegisteredWithKey()) {
				throw new RequestException("Device is not registered");
			}
		}
	}
}
