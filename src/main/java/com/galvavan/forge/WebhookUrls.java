package com.galvavan.forge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The per-category webhook URLs, resolved once with the precedence, first hit
 * wins:
 * <ol>
 * <li>the environment variable ({@code GALVAVAN_SUGGESTION_WEBHOOK},
 * {@code GALVAVAN_BUG_REPORT_WEBHOOK}, {@code GALVAVAN_OTHER_WEBHOOK});</li>
 * <li>{@code galvavan-webhooks.properties} in the working directory;</li>
 * <li>that same file bundled inside the jar.</li>
 * </ol>
 * The bundled file is optional; without any source the URLs resolve empty.
 *
 * WARNING: the values are <b>secrets</b>. Never paste them into an issue, the
 * chat, or a log.
 */
public final class WebhookUrls {

	private static final String FILE_NAME = "galvavan-webhooks.properties";

	private WebhookUrls() {
	}

	/**
	 * These two fields must stay above the webhook constants. Static fields initialise in textual
	 * order, so get() would otherwise read null properties.
	 */
	private static final Properties FILE_PROPS = loadFile();
	private static final Properties BUNDLED_PROPS = loadBundled();

	public static final String SUGGESTION_WEBHOOK = get("GALVAVAN_SUGGESTION_WEBHOOK",
			"suggestion.webhook");
	public static final String BUG_REPORT_WEBHOOK = get("GALVAVAN_BUG_REPORT_WEBHOOK",
			"bug.report.webhook");
	public static final String OTHER_WEBHOOK = get("GALVAVAN_OTHER_WEBHOOK",
			"other.webhook");

	/**
	 * Env var, then working-directory properties, then the bundled default;
	 * blank or missing at a level falls through to the next. Never null.
	 */
	private static String get(String envName, String fileKey) {
		String v;
		try {
			// A SecurityException on the lookup counts as an unset variable, so resolution falls
			// through to the files.
			v = System.getenv(envName);
		} catch (SecurityException ignored) {
			v = null;
		}
		if (v == null || v.trim().isEmpty()) {
			v = FILE_PROPS.getProperty(fileKey);
		}
		if (v == null || v.trim().isEmpty()) {
			v = BUNDLED_PROPS.getProperty(fileKey);
		}
		// Values are trimmed, and a value that is missing everywhere comes back as "". Callers
		// test for empty, not null.
		return v == null ? "" : v.trim();
	}

	private static Properties loadFile() {
		Properties p = new Properties();
		File file = new File(FILE_NAME);
		// A missing path or a directory gives empty properties without trying to open anything.
		if (!file.isFile()) {
			return p;
		}
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException | SecurityException ignored) {
			//An unreadable file counts as absent
		}
		return p;
	}

	/** The jar-bundled defaults, empty when the file is absent from the jar. */
	private static Properties loadBundled() {
		Properties p = new Properties();
		// The leading slash makes the lookup start at the classpath root, not at this class's
		// package.
		try (InputStream in = WebhookUrls.class.getResourceAsStream("/" + FILE_NAME)) {
			if (in != null) {
				p.load(in);
			}
		} catch (IOException | RuntimeException ignored) {
			//A bundled file is an optional convenience, never a requirement
		}
		return p;
	}
}
