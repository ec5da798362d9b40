package com.ralrolor.mobihelp;

/**
 * Settings the host app hands to the help desk: the help-desk server address (domain, with or
 * without a scheme), the app credentials, and the options InitializeRequest stores as config.
 */
public class MobihelpConfig {

	/**
	 * How much the feedback screen asks of the user before a ticket is created.
	 */
	public enum FeedbackType {
		NAME_AND_EMAIL,
		EMAIL_ONLY,
		ANONYMOUS
	}

	private final String domain;
	private final String appId;
	private final String appSecret;
	private FeedbackType feedbackType = FeedbackType.NAME_AND_EMAIL;
	private boolean prefetchSolutions = true;
	private boolean autoReplyEnabled = false;
	private int launchCountForReviewPrompt = 0;
	private String appStoreReviewUrl;
	private boolean enhancedPrivacyModeEnabled = false;

	public MobihelpConfig(String domain, String appId, String appSecret) {
		this.domain = domain;
		this.appId = appId;
		this.appSecret = appSecret;
	}

	public String getDomain() {
		return domain;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public FeedbackType getFeedbackType() {
		return feedbackType;
	}

	public boolean getPrefetchSolutions() {
		return prefetchSolutions;
	}

	public boolean isAutoReplyEnabled() {
		return autoReplyEnabled;
	}

	public int getLaunchCountForReviewPrompt() {
		return launchCountForReviewPrompt;
	}

	public String getAppStoreReviewUrl() {
		return appStoreReviewUrl;
	}

	public boolean isEnhancedPrivacyModeEnabled() {
		return enhancedPrivacyModeEnabled;
	}
}
