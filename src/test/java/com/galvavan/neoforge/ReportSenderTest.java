/*
 * Posts one report through ReportSender to a local HTTPS webhook receiver. It checks the body and
 * the callback's reply, then checks that a second send one second later is refused because of the
 * cooldown.
 */
package com.galvavan.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;

import host.Launcher;
import host.webhook.WebhookReceiver;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportSenderTest {
	@Test
	void aReportReachesTheWebhookWithThisLoaderAndTheCooldownThenApplies(@TempDir Path dir) throws Exception {
		// Started as the loader starts it, so the version comes from the mods file.
		Launcher.start("neoforge", dir.resolve("game"), "world", false).stop();
		WebhookReceiver receiver = WebhookReceiver.start(0, dir);
		// The sender's HTTPS connection uses the receiver's SSL context, set here as the
		// process-wide default.
		HttpsURLConnection.setDefaultSSLSocketFactory(receiver.trustingContext().getSocketFactory());
		try {
			BlockingQueue<String> replies = new ArrayBlockingQueue<>(1);
			String url = receiver.url("other");
			long now = System.currentTimeMillis();
			assertNull(ReportSender.send(ReportSender.Kind.OTHER, url, "Hello", now, replies::add));
			String message = receiver.received().poll(20, TimeUnit.SECONDS);
			assertNotNull(message);
			assertTrue(message.startsWith("POST /other {"), message);
			// The body must name NeoForge as the loader and must have a known version, which the
			// launch at the top provides.
			assertTrue(message.contains("\"text\":\"Hello\"") && message.endsWith("\"loader\":\"NeoForge\"}")
					&& !message.contains("\"version\":\"unknown\""), message);
			assertEquals("Your message arrived. Thank you!", replies.poll(20, TimeUnit.SECONDS));
			assertTrue(ReportSender.send(ReportSender.Kind.OTHER, url, "again", now + 1000, replies::add)
					.startsWith("Please wait "));
		} finally {
			// The cooldown counters are static, so they are reset here for other tests in the same
			// process.
			ReportSender.arrivedThisSession = 0;
			ReportSender.lastArrivedMillis = 0;
			receiver.stop();
		}
	}
}
