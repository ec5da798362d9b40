/*
 * Sends a thumbs-up or thumbs-down for an article with PUT. When the server reports success, it
 * records the vote in ArticleVoteStore and reports success for ArticleVotedAction. Empty article
 * ids and offline devices return without any report. The API key is attached only when one is
 * stored, and a false success flag reports a failure instead.
 */
package com.ralrolor.mobihelp.service.handlers;

import android.util.Log;

import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.ApiRequest;
import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.util.HttpMethod;
import com.ralrolor.mobihelp.util.MobihelpUtils;
import com.ralrolor.mobihelp.util.ArticleVoteStore;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.service.request.VotingRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleVoteTask extends BaseRequestHandler {

	@Override
	public void initialise() {
	}

	@Override
	public void execute(ServiceRequest dataRequest) {
		VotingRequest request = (VotingRequest) dataRequest;
		final String articleId = request.getArticleId();
		final boolean isVote = request.isVote();

		if (articleId == null || articleId.isEmpty()) {
			return;
		}

		try {
			// When the device is offline or the response is invalid or an error, nothing is stored
			// and neither success nor failure is sent.
			if (MobihelpUtils.isOnline(getContext(), false)) {
				String urlPath = new StringBuilder()
						.append("mobihelp/articles/")
						.append(articleId)
						.append(isVote == true ? "/thumbs_up?format=json&pt=android&sv=1.5.4" : "/thumbs_down?format=json&pt=android&sv=1.5.4").toString();
				final ApiRequest apiRequest = new ApiRequest(urlPath);
				apiRequest.initDefaults();

				if (!getSettings().getApiKey().isEmpty()) {
					apiRequest.addApiKey();
				}
				final ApiResponse response = ApiClient.INSTANCE.send(
						apiRequest, HttpMethod.PUT);
				if (response.isValid() && !response.hasError()) {
					final JSONObject jsonResponse = response.getJson();
					// A missing "success" field throws JSONException, which is only logged, so no
					// reply is sent.
					if(jsonResponse.getBoolean("success") == false) {
						sendFailure("com.ralrolor.mobihelp.actions.ArticleVotedAction", "Vote Failed");
						return;
					}

					// The vote is stored only after the server confirms it, so the local record
					// follows the server's acceptance.
					ArticleVoteStore store = new ArticleVoteStore(getContext());

					store.setVote(articleId, isVote);

					sendSuccess("com.ralrolor.mobihelp.actions.ArticleVotedAction", "Vote sent Sucessfully");
				}
			}
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);

		}

	}
}
