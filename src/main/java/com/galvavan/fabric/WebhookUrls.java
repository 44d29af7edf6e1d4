package com.galvavan.fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Resolves webhook URLs from, in priority order:
 *   1. system-environment variables (GALVAVAN_SUGGESTION_WEBHOOK, GALVAVAN_BUG_REPORT_WEBHOOK, GALVAVAN_OTHER_WEBHOOK),
 *   2. an external {@code galvavan-webhooks.properties} in the working directory,
 *   3. a {@code galvavan-webhooks.properties} resource bundled in the jar.
 *
 * Every lookup is defensive: failures are swallowed and fall through to the
 * next source, ending in an empty string.
 */
public final class WebhookUrls {
    private WebhookUrls() {
    }

    private static final String FILE_NAME = "galvavan-webhooks.properties";
    /**
     * These must stay declared above the webhook constants: static fields initialize in order, and
     * get() reads them.
     */
    private static final Properties FILE_PROPS = loadFile();
    private static final Properties BUNDLED_PROPS = loadBundled();

    public static final String SUGGESTION_WEBHOOK = get("GALVAVAN_SUGGESTION_WEBHOOK", "suggestion.webhook");
    public static final String BUG_REPORT_WEBHOOK = get("GALVAVAN_BUG_REPORT_WEBHOOK", "bug.report.webhook");
    public static final String OTHER_WEBHOOK = get("GALVAVAN_OTHER_WEBHOOK", "other.webhook");

    /**
     * Blank or whitespace-only values count as unset at every level. The result is trimmed and
     * never null.
     */
    private static String get(String envName, String fileKey) {
        String value = null;
        try {
            value = System.getenv(envName);
        } catch (SecurityException ignored) {
            // A restrictive context denied env access — fall through to properties.
        }
        if (value == null || value.trim().isEmpty()) {
            value = FILE_PROPS.getProperty(fileKey);
        }
        if (value == null || value.trim().isEmpty()) {
            value = BUNDLED_PROPS.getProperty(fileKey);
        }
        return value == null ? "" : value.trim();
    }

    private static Properties loadFile() {
        Properties props = new Properties();
        // Resolved against the process working directory.
        File file = new File(FILE_NAME);
        if (!file.isFile()) {
            return props;
        }
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException | SecurityException ignored) {
            // Unreadable -> no file-based webhooks.
        }
        return props;
    }

    private static Properties loadBundled() {
        Properties props = new Properties();
        // The leading "/" looks the name up from the classpath root instead of this class's
        // package.
        try (InputStream in = WebhookUrls.class.getResourceAsStream("/" + FILE_NAME)) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException | RuntimeException ignored) {
            // No bundled file or unreadable -> no bundled webhooks.
        }
        return props;
    }
}
