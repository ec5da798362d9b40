/*
 * Keeps article votes as one JSON object of key to boolean in MobihelpSettings. setVote reads that
 * object, sets one key and writes it back. hasVoted checks only that the key exists, whatever its
 * value.
 */
package com.ralrolor.mobihelp.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleVoteStore {

	/**
	 * Static, so the settings from the most recently built instance serve every instance.
	 */
	private static MobihelpSettings prefs;
	public static JSONObject json ;
	
	public ArticleVoteStore(Context context)
	{
		prefs = new MobihelpSettings(context);
	}
	
	public boolean hasVoted(String key)
	{
	 return prefs.getArticleVotes().has(key);
	}
	
	public void setVote(String key,boolean value)
	{
		if ( null!=prefs)
		{
		 json = prefs.getArticleVotes();
		}
		try {
			json.put(key, value);
		} catch (JSONException e) {
			Log.e("MOBIHELP","Exception occured",e);
		}
		 prefs.setArticleVotes(json);
	}
}
