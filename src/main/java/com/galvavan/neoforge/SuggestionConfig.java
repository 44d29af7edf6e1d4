package com.galvavan.neoforge;

/**
 * Settings for the suggestion system. The webhook URLs themselves come from
 * {@code WebhookUrls}; a URL only counts as configured when it starts with
 * "https://".
 */
public final class SuggestionConfig {
	private SuggestionConfig() {}

	// ---- Webhooks --------------------------------------------------------
	/** The webhook used for normal suggestions. */
	public static final String SUGGESTION_WEBHOOK = WebhookUrls.SUGGESTION_WEBHOOK;

	/** The webhook used for bug reports. */
	public static final String BUG_REPORT_WEBHOOK = WebhookUrls.BUG_REPORT_WEBHOOK;

	/** The webhook used for anything else. */
	public static final String OTHER_WEBHOOK = WebhookUrls.OTHER_WEBHOOK;

	// ---- Submission limits -----------------------------------------------
	/** Longest text accepted, in characters. */
	public static final int MAX_LENGTH = 1000;

	// ---- Spam prevention -------------------------------------------------
	/** Minimum seconds a player must wait between suggestions. */
	public static final int COOLDOWN_SECONDS = 600;

	/** Most accepted suggestions a player may send in one session. */
	public static final int MAX_PER_SESSION = 12;

	// ---- HTTP ------------------------------------------------------------
	/** Connection timeout when reaching the webhook, in milliseconds. */
	public static final int CONNECT_TIMEOUT_MS = 5000;

	/** Read timeout when waiting on the webhook, in milliseconds. */
	public static final int READ_TIMEOUT_MS = 8000;

	/** True when a webhook URL has been configured. */
	public static boolean webhookConfigured(String url) {
		return url != null && url.startsWith("https://");
	}
}
