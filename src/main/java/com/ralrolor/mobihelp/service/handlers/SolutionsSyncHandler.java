/*
 * Rebuilds the local catalog from the server: execute decides whether a fetch is due, sends it and
 * passes the categories array to saveCatalog, which parses everything before clearing and
 * refilling the store. The update time that isUpdateDue reads is stored only after a save, so a
 * failed fetch leaves the next request due. articleStore is set in initialise(), so init() must
 * run before execute.
 */
package com.ralrolor.mobihelp.service.handlers;

import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.cache.ArticleStore;
import com.ralrolor.mobihelp.model.Article;
import com.ralrolor.mobihelp.model.Category;
import com.ralrolor.mobihelp.model.Folder;
import com.ralrolor.mobihelp.model.ItemType;
import com.ralrolor.mobihelp.model.Tag;
import com.ralrolor.mobihelp.service.request.FetchSolutionsRequest;
import com.ralrolor.mobihelp.service.request.ServiceRequest;
import com.ralrolor.mobihelp.util.ApiClient;
import com.ralrolor.mobihelp.util.ApiRequest;
import com.ralrolor.mobihelp.util.ApiResponse;
import com.ralrolor.mobihelp.util.MobihelpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler to process {@code FetchSolutionsRequest}: replaces the cached catalog with the server's
 * solutions. A forced request always fetches; otherwise the catalog is fetched when it is older
 * than 24 hours. Reply shape:
 * {"categories":[{"id","name","position","folders":[{"id","name","position",
 * "articles":[{"id","title","description","position","tags":["…"]}]}]}]}
 */
public class SolutionsSyncHandler extends BaseRequestHandler {

	private ArticleStore articleStore;

	@Override
	public void initialise() {
		articleStore = new ArticleStore(getContext());
	}

	@Override
	public void execute(ServiceRequest dataRequest) {
		final FetchSolutionsRequest request = (FetchSolutionsRequest) dataRequest;
		try {
			// A forced request skips the age check but not the online check; offline, nothing is
			// fetched and the store is left as is.
			if ((request.isForceLoad() || isUpdateDue()) && MobihelpUtils.isOnline(getContext(), false)) {
				final ApiRequest solutionsRequest = new ApiRequest("mobihelp/solutions?format=json&pt=android&sv=1.5.4");
				solutionsRequest.initDefaults();
				// The key is added only when one is stored, so an unregistered device still sends
				// the request, without a key.
				if (!getSettings().getApiKey().isEmpty()) {
					solutionsRequest.addApiKey();
				}
				final ApiResponse response = ApiClient.INSTANCE.send(solutionsRequest);
				// An invalid, error or non-JSON reply is ignored and keeps the old catalog and
				// update time; a reply without "categories" throws JSONException, which the catch
				// below logs.
				if (response.isValid() && !response.hasError() && response.hasJsonBody()) {
					saveCatalog(response.getJson().getJSONArray("categories"));
					Time now = new Time();
					now.setToNow();
					getSettings().putTime("SOLUTIONS_LAST_UPDATED_TIME", now);
				}
			}
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		} finally {
			// Sent whatever happened, so the solutions screen stops waiting.
			getBroadcastManager().sendBroadcast(new Intent("com.ralrolor.mobihelp.actions.SolutionsUpdatedAction"));
		}
	}

	private boolean isUpdateDue() {
		final Time lastUpdateTime = getSettings().getTime("SOLUTIONS_LAST_UPDATED_TIME");
		if (lastUpdateTime != null) {
			final Time now = new Time();
			now.setToNow();
			// Due once more than 86400000 ms (24 hours) have passed, e.g. a catalog saved at 09:00
			// is fetched again after 09:00 the next day; with no stored time it is always due.
			return now.toMillis(true) - lastUpdateTime.toMillis(true) > 86400000L;
		}
		return true;
	}

	/**
	 * The whole reply is read before the old catalog is cleared, so a malformed reply keeps it.
	 */
	private void saveCatalog(JSONArray categoriesJson) throws JSONException {
		final List<Category> categories = new ArrayList<Category>();
		final List<Folder> folders = new ArrayList<Folder>();
		final List<Article> articles = new ArrayList<Article>();
		final List<Tag> tags = new ArrayList<Tag>();
		for (int i = 0; i < categoriesJson.length(); i++) {
			final JSONObject categoryJson = categoriesJson.getJSONObject(i);
			final Category category = new Category()
					.setId(categoryJson.getString("id"))
					.setName(categoryJson.getString("name"))
					.setPosition(categoryJson.optString("position", "0"));
			categories.add(category);
			final JSONArray foldersJson = categoryJson.optJSONArray("folders");
			// A category without "folders", or a folder without "articles" or "tags", adds nothing
			// rather than failing.
			for (int j = 0; foldersJson != null && j < foldersJson.length(); j++) {
				final JSONObject folderJson = foldersJson.getJSONObject(j);
				final Folder folder = new Folder()
						.setId(folderJson.getString("id"))
						.setName(folderJson.getString("name"))
						.setPosition(folderJson.optString("position", "0"))
						.setCategory(category);
				folders.add(folder);
				final JSONArray articlesJson = folderJson.optJSONArray("articles");
				for (int k = 0; articlesJson != null && k < articlesJson.length(); k++) {
					final JSONObject articleJson = articlesJson.getJSONObject(k);
					final Article article = new Article()
							.setId(articleJson.getString("id"))
							.setFolderId(folder.getId())
							.setTitle(articleJson.getString("title"))
							.setDescription(articleJson.getString("description"))
							.setPosition(articleJson.optInt("position", 0));
					articles.add(article);
					final JSONArray tagsJson = articleJson.optJSONArray("tags");
					for (int t = 0; tagsJson != null && t < tagsJson.length(); t++) {
						// Each tag string becomes one Tag for this article, typed ARTICLE;
						// repeated strings are added as given.
						tags.add(new Tag(tagsJson.getString(t), article.getId(), ItemType.ARTICLE));
					}
				}
			}
		}

		articleStore.clearCatalog();
		for (Category category : categories) {
			articleStore.saveCategory(category);
		}
		for (Folder folder : folders) {
			articleStore.saveFolder(folder);
		}
		articleStore.saveArticles(articles);
		articleStore.saveTags(tags);
		// notifyArticlesChanged lets observers such as ArticleListLoader reload, and the
		// FOLDERS_URI change reaches observers of folders.
		articleStore.notifyArticlesChanged();
		getContext().getContentResolver().notifyChange(ArticleStore.FOLDERS_URI, null);
	}
}
