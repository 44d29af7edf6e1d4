/*
 * Sends a bug report to a local HTTPS WebhookReceiver and checks the JSON body it gets, the reply
 * handed to the callback, and the cooldown and per-session limits that apply afterwards. A second
 * test checks refusals of a non-https address, empty text and text that is too long. send returns
 * null when it accepts a message and a reason string when it refuses. The limits live in static
 * ReportSender fields, so the first test resets the session counter in its finally block.
 */
package com.galvavan.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;

import host.webhook.WebhookReceiver;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportSenderTest {
    @Test
    void aBugReportReachesTheWebhookAndTheLimitsThenApply(@TempDir Path dir) throws Exception {
        WebhookReceiver receiver = WebhookReceiver.start(0, dir);
        // Sets the process-wide default socket factory for HttpsURLConnection to the receiver's
        // context, so the connection to the local receiver can be made.
        HttpsURLConnection.setDefaultSSLSocketFactory(receiver.trustingContext().getSocketFactory());
        try {
            // Room for one reply, the only one expected.
            BlockingQueue<String> replies = new ArrayBlockingQueue<>(1);
            String url = receiver.url("bug");
            long now = System.currentTimeMillis();
            // The text has surrounding spaces and inner quotes; the body must show it trimmed with
            // the quotes escaped.
            assertNull(ReportSender.send(ReportSender.Kind.BUG_REPORT, url, " The \"list\" page is empty ", now, replies::add));
            String message = receiver.received().poll(20, TimeUnit.SECONDS);
            assertNotNull(message);
            assertTrue(message.startsWith("POST /bug {"), message);
            assertTrue(message.contains("\"kind\":\"Bug report\",\"text\":\"The \\\"list\\\" page is empty\""), message);
            assertTrue(message.contains("\"loader\":\"Fabric\""), message);
            assertTrue(message.contains("\"version\":"), message);
            assertEquals("Your message arrived. Thank you!", replies.poll(20, TimeUnit.SECONDS));

            // The cooldown runs from the send that arrived, and the session allows MAX_PER_SESSION.
            assertTrue(ReportSender.send(ReportSender.Kind.SUGGESTION, url, "again", now + 1000, replies::add)
                    .startsWith("Please wait "));
            // The cooldown end is computed from lastArrivedMillis, which send records when a
            // message arrives, not from the time the test passed in.
            long later = ReportSender.lastArrivedMillis + SuggestionConfig.COOLDOWN_SECONDS * 1000L;
            // Forcing the counter to the session maximum makes the next send fail on the session
            // limit, since the cooldown has run out.
            ReportSender.arrivedThisSession = SuggestionConfig.MAX_PER_SESSION;
            assertTrue(ReportSender.send(ReportSender.Kind.SUGGESTION, url, "again", later, replies::add)
                    .contains("the most allowed"));
        } finally {
            // Reset so later tests start the session with nothing sent.
            ReportSender.arrivedThisSession = 0;
            receiver.stop();
        }
        // After stop, only the one bug report reached the receiver; the refused sends never
        // arrived.
        assertNull(receiver.received().poll());
    }

    @Test
    void refusesWhatMustNotBeSent() {
        // A syntactically valid https address, so the checks below refuse on the text alone.
        String url = "https://127.0.0.1:9/none";
        assertTrue(ReportSender.send(ReportSender.Kind.OTHER, "http://127.0.0.1/x", "hello", 0, r -> { }).contains("no https webhook"));
        assertTrue(ReportSender.send(ReportSender.Kind.OTHER, url, "   ", 0, r -> { }).contains("empty"));
        String tooLong = "x".repeat(SuggestionConfig.MAX_LENGTH + 1);
        // MAX_LENGTH + 1 characters is one more than allowed; the message states the limit as
        // 1000.
        assertTrue(ReportSender.send(ReportSender.Kind.OTHER, url, tooLong, 0, r -> { }).contains("at most 1000"));
    }
}
