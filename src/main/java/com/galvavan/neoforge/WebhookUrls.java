package com.galvavan.neoforge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Supplies the webhook URLs used by the in-game report forms.
 *
 * Each URL is looked up in this order:
 *   1. The environment variable   e.g. GALVAVAN_SUGGESTION_WEBHOOK
 *   2. A file named               galvavan-webhooks.properties   in the working directory
 *   3. The same file bundled as a resource at the root of the jar
 *                                 Keys: suggestion.webhook, bug.report.webhook, other.webhook
 *
 * If none is set, the URL is the empty string.
 */
public final class WebhookUrls {

    private static final String FILE_NAME = "galvavan-webhooks.properties";

    private WebhookUrls() {
    }

    /**
     * Static fields initialise in textual order, so both Properties must stay above the URL
     * constants, or get() reads null.
     */
    private static final Properties FILE_PROPS = loadFile();
    private static final Properties BUNDLED_PROPS = loadBundled();

    /**
     * Resolved once at class load; later edits to the environment or file are not picked up.
     */
    public static final String SUGGESTION_WEBHOOK = get("GALVAVAN_SUGGESTION_WEBHOOK", "suggestion.webhook");
    public static final String BUG_REPORT_WEBHOOK = get("GALVAVAN_BUG_REPORT_WEBHOOK", "bug.report.webhook");
    public static final String OTHER_WEBHOOK = get("GALVAVAN_OTHER_WEBHOOK", "other.webhook");

    private static String get(String envName, String fileKey) {
        String value = null;
        try {
            value = System.getenv(envName);
        } catch (SecurityException ignored) {
            // Environment is unreadable - fall through to the file.
        }
        // A blank value counts as unset and falls through to the next source.
        if (value == null || value.trim().isEmpty()) {
            value = FILE_PROPS.getProperty(fileKey);
        }
        if (value == null || value.trim().isEmpty()) {
            value = BUNDLED_PROPS.getProperty(fileKey);
        }
        // Never null: an unset URL is "", and any value found is trimmed.
        return value == null ? "" : value.trim();
    }

    private static Properties loadFile() {
        Properties props = new Properties();
        File file = new File(FILE_NAME); // relative to the working directory
        if (!file.isFile()) return props;
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException | SecurityException ignored) {
            // Unreadable file - leave props empty.
        }
        return props;
    }

    private static Properties loadBundled() {
        Properties props = new Properties();
        // The leading "/" resolves from the jar root instead of this class's package.
        try (InputStream in = WebhookUrls.class.getResourceAsStream("/" + FILE_NAME)) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException | RuntimeException ignored) {
            // Missing or unreadable resource - leave props empty.
        }
        return props;
    }
}
