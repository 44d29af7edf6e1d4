package com.galvavan.forge;

public final class SuggestionConfig {
    private SuggestionConfig() {
    }

    // Webhook endpoints plus bounds on what one machine may do to them.
    public static final String SUGGESTION_WEBHOOK = WebhookUrls.SUGGESTION_WEBHOOK;
    public static final String BUG_REPORT_WEBHOOK = WebhookUrls.BUG_REPORT_WEBHOOK;
    public static final String OTHER_WEBHOOK = WebhookUrls.OTHER_WEBHOOK;

    public static final int MAX_LENGTH = 1000;
    /**
     * Ten minutes.
     */
    public static final int COOLDOWN_SECONDS = 600;
    public static final int MAX_PER_SESSION = 12;
    public static final int CONNECT_TIMEOUT_MS = 5000;
    public static final int READ_TIMEOUT_MS = 8000;

    // Only an https URL counts as a configured webhook.
    public static boolean webhookConfigured(String url) {
        return url != null && url.startsWith("https://");
    }
}
