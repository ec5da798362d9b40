/*
 * Service request recording one vote on an article: the article id plus a boolean vote. Each is
 * exposed through an annotated getter and setter pair.
 */
package com.ralrolor.mobihelp.service.request;

import com.ralrolor.mobihelp.core.serialization.JsonGetter;
import com.ralrolor.mobihelp.core.serialization.JsonSetter;
import com.ralrolor.mobihelp.core.serialization.JsonType;

@JsonType(name = "VotingRequest")
public class VotingRequest implements ServiceRequest {

	private String articleId;
	/**
	 * Defaults to false, so a request whose vote was never set carries a false vote.
	 */
	private boolean vote;
	
	
	
	@JsonGetter(name = "articleId")
	public String getArticleId() {
		return articleId;
	}
	@JsonGetter(name = "vote")
	public boolean isVote() {
		return vote;
	}
	@JsonSetter(name = "articleId")
	public void setArticleId(String  articleId) {
		this.articleId = articleId;
	}
	@JsonSetter(name = "vote")
	public void setVote(boolean vote) {
		this.vote = vote;
	}
	
	
	

}
