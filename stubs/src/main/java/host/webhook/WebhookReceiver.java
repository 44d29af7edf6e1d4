/*
 * Runs a local https endpoint that queues each request as "METHOD /path body" and answers 204;
 * start makes or reuses the key and trust stores with the JDK keytool, and main prints setup hints
 * and then every queued message.
 */
package host.webhook;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Not part of the mod: a small https webhook receiver for runs and tests of the report forms. It
 * listens on 127.0.0.1 only, prints every message it receives and answers 204. Its certificate is
 * self-signed, made with the JDK's keytool at the first start and kept in the folder given
 * (webhook-key.p12); the certificate alone goes to webhook-trust.p12, which the JVM that sends must
 * trust (-Djavax.net.ssl.trustStore=...). Usage: {@code host.webhook.WebhookReceiver [port] [folder]}.
 */
public final class WebhookReceiver {
    public static final String PASSWORD = "galvavan";

    private final HttpsServer server;
    private final Path trustStore;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private WebhookReceiver(HttpsServer server, Path trustStore) {
        this.server = server;
        this.trustStore = trustStore;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        Path folder = Path.of(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/galvavan-webhook");
        WebhookReceiver receiver = start(port, folder);
        System.out.println("Webhook receiver listening on " + receiver.url(""));
        System.out.println("Trust store: " + receiver.trustStore + " (password " + PASSWORD + ")");
        System.out.println("Start the host with: -Djavax.net.ssl.trustStore=" + receiver.trustStore
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        System.out.println("and e.g. GALVAVAN_SUGGESTION_WEBHOOK=" + receiver.url("suggestion")
                + " GALVAVAN_BUG_REPORT_WEBHOOK=" + receiver.url("bug") + " GALVAVAN_OTHER_WEBHOOK=" + receiver.url("other"));
        while (true) {
            String message = receiver.received.take();
            System.out.println("[webhook] " + message);
        }
    }

    /** Starts listening on 127.0.0.1:port (0 picks a free port), making the certificate if the folder has none. */
    public static WebhookReceiver start(int port, Path folder) throws IOException, GeneralSecurityException,
            InterruptedException {
        Files.createDirectories(folder);
        Path keyStore = folder.resolve("webhook-key.p12");
        Path trustStore = folder.resolve("webhook-trust.p12");
        // If either store is missing, both are remade, so a leftover store from an earlier key is
        // never paired with a new one.
        if (!Files.exists(keyStore) || !Files.exists(trustStore)) {
            Files.deleteIfExists(keyStore);
            Files.deleteIfExists(trustStore);
            Path cert = folder.resolve("webhook.crt");
            keytool("-genkeypair", "-alias", "webhook", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "webhook", "-file", cert.toString(),
                    "-keystore", keyStore.toString(), "-storepass", PASSWORD);
            keytool("-importcert", "-noprompt", "-alias", "webhook", "-file", cert.toString(),
                    "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(keyStore), PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        WebhookReceiver receiver = new WebhookReceiver(server, trustStore);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                receiver.received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            }
            // The length -1 tells the server that the response has no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return receiver;
    }

    /** The https address of a path on this receiver. */
    public String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Messages received so far, each as "METHOD /path body". */
    public BlockingQueue<String> received() {
        return received;
    }

    /** A client context that trusts this receiver's certificate, for tests that cannot set -D options. */
    public SSLContext trustingContext() throws IOException, GeneralSecurityException {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(load(trustStore));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    public void stop() {
        server.stop(0);
    }

    private static KeyStore load(Path file) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        Path tool = Path.of(System.getProperty("java.home"), "bin", "keytool");
        List<String> command = new java.util.ArrayList<>(List.of(tool.toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read before waitFor so that keytool cannot stall on a full pipe; stderr is
        // merged into it for the error message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }
}
