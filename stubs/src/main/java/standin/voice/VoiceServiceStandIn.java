/*
 * Stands in for the cloud voice service that the app talks to over HTTPS: the event endpoint (which
 * answers events with directives) and the device capabilities API. It is a small HTTPS server on
 * this machine (the JDK's com.sun.net.httpserver with a certificate made by okhttp-tls) that
 * speaks the wire format fixed by the app's directive, event and context classes, answers from
 * what it receives, and records every request so that runs and tests can read them.
 *
 * How a run starts it (the app and its TLSv12HttpClient stay as they are; only settings change):
 *   1. Start the JVM with  -Djdk.net.hosts.file=<a writable file, e.g. target/voice-service.hosts>
 *      The JDK then resolves names from that file only; start() writes "127.0.0.1 <host>" lines
 *      into it for every endpoint host (and localhost), so the app's requests reach this machine.
 *      The file is read at every lookup, so it may be written after the JVM started, but the
 *      property itself must be given on the command line (surefire argLine, the run command).
 *   2. In the run, before the app builds its HTTP client:
 *          VoiceServiceStandIn voice = new VoiceServiceStandIn(endpointUrls);  // e.g. the app's
 *          voice.start();            // endpoint constants: voice events and capabilities API
 *      start() makes a certificate naming every endpoint host, and a PKCS12 trust store holding it
 *      (plus the platform's default CAs), and points javax.net.ssl.trustStore(+Password, Type) at
 *      it. TLSv12HttpClient builds its trust manager from the platform default
 *      (TrustManagerFactory.init((KeyStore) null)), which reads those properties.
 *   3. It listens on 127.0.0.1:443 by default, because the app's endpoint URLs carry no port (so
 *      the JVM must be allowed to bind 443, as root is). A run whose URLs name a port passes it.
 *   4. voice.stop() at the end restores the trust properties.
 *
 * What it answers:
 *   POST .../events (multipart: a JSON part named "metadata" {"context":[...],"event":{"header":
 *     {namespace,name,messageId,dialogRequestId},"payload":{...}}} and, for Recognize, a binary
 *     part named "audio" with 16-bit little-endian PCM at 16 kHz):
 *     - SpeechRecognizer.Recognize -> 200 multipart/related: a SpeechSynthesizer.Speak directive
 *       whose url is cid:<id>, with the request's audio resampled to 24 kHz attached as the part
 *       with Content-ID <id> (Content-Type audio/L16; rate=24000; channels=1), followed by every
 *       directive the run queued (queueDirective), all carrying the event's dialogRequestId.
 *       Each directive is a JSON part {"directive":{"header":{...},"payload":{...}}}.
 *     - any other event -> 204.
 *   PUT .../v1/devices/@self/capabilities -> 204.
 *   A request without "Authorization: Bearer <token>" -> 403; an unknown path -> 404.
 */
package standin.voice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The voice service stand-in; see the comment at the top of this file for how a run uses it.
 */
public final class VoiceServiceStandIn {
    /** The port the app's endpoint URLs imply. */
    public static final int HTTPS_PORT = 443;
    /** The path of the capabilities API, after the endpoint. */
    public static final String CAPABILITIES_PATH = "/v1/devices/@self/capabilities";
    /** Event requests are POSTs to any path ending so, e.g. {@code /v20160207/events}. */
    public static final String EVENTS_PATH_SUFFIX = "/events";
    /** The format of the Speak audio the stand-in sends. */
    public static final String SPEAK_AUDIO_FORMAT = "audio/L16; rate=24000; channels=1";

    private static final String TAG = VoiceServiceStandIn.class.getSimpleName();
    private static final String TRUST_STORE_PASSWORD = "standin";
    private static final String[] TRUST_PROPERTIES = {
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    private final Set<String> mHosts;
    private final int mRequestedPort;
    private final List<StandInDirective> mQueued = new ArrayList<>();
    /** Guarded by itself; notified when a request is recorded. */
    private final List<VoiceRequest> mRequests = new ArrayList<>();
    private final Map<String, String> mSavedProperties = new HashMap<>();

    private HeldCertificate mCertificate;
    private HttpsServer mServer;
    private ExecutorService mExecutor;
    private File mTrustStore;

    /**
     * @param endpoints the endpoint URLs (or bare host names) the app uses, on port 443
     */
    public VoiceServiceStandIn(Collection<String> endpoints) {
        this(endpoints, HTTPS_PORT);
    }

    /**
     * @param endpoints the endpoint URLs (or bare host names) the app uses
     * @param port      the port to listen on; 0 picks a free one
     */
    public VoiceServiceStandIn(Collection<String> endpoints, int port) {
        mHosts = new LinkedHashSet<>();
        for (String endpoint : endpoints) {
            if (endpoint == null) {
                continue;
            }
            final HttpUrl url = HttpUrl.parse(endpoint);
            mHosts.add((url != null ? url.host() : endpoint.trim()).toLowerCase(Locale.US));
        }
        mRequestedPort = port;
    }

    /**
     * Makes the certificate, installs the trust store and the hosts entries, and starts listening.
     *
     * @throws IOException when the server can't start (e.g. the port is taken)
     */
    public synchronized void start() throws IOException {
        if (mServer != null) {
            return;
        }
        final HeldCertificate.Builder certificate = new HeldCertificate.Builder()
                .commonName("voice service stand-in")
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1");
        for (String host : mHosts) {
            certificate.addSubjectAlternativeName(host);
        }
        mCertificate = certificate.build();
        installTrustStore();
        writeHostsFile();

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mRequestedPort), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(
                new HandshakeCertificates.Builder().heldCertificate(mCertificate).build().sslContext()));
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "voice-service-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
        System.out.println(TAG + ": listening on 127.0.0.1:" + getPort() + " for " + mHosts);
    }

    /**
     * Stops listening and restores the trust properties. Recorded requests stay readable.
     */
    public synchronized void stop() {
        if (mServer == null) {
            return;
        }
        mServer.stop(0);
        mExecutor.shutdownNow();
        mServer = null;
        for (String property : TRUST_PROPERTIES) {
            final String saved = mSavedProperties.get(property);
            if (saved == null) {
                System.clearProperty(property);
            } else {
                System.setProperty(property, saved);
            }
        }
        mSavedProperties.clear();
        if (mTrustStore != null && !mTrustStore.delete()) {
            mTrustStore.deleteOnExit();
        }
    }

    /** @return the port listened on */
    public synchronized int getPort() {
        return mServer != null ? mServer.getAddress().getPort() : mRequestedPort;
    }

    /**
     * Queues a directive to send after the Speak in the answer to the next Recognize event.
     *
     * @param directive the directive, e.g. {@link StandInDirective#play}
     */
    public void queueDirective(StandInDirective directive) {
        synchronized (mQueued) {
            mQueued.add(directive);
        }
    }

    /** @return every request received so far, in order */
    public List<VoiceRequest> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /**
     * Waits for a request.
     *
     * @param condition what the request must satisfy
     * @param timeout   how long to wait
     * @param unit      the unit of {@code timeout}
     * @return the first recorded request satisfying {@code condition}, or null when none came in time
     * @throws InterruptedException when interrupted while waiting
     */
    public VoiceRequest awaitRequest(Predicate<VoiceRequest> condition, long timeout, TimeUnit unit)
            throws InterruptedException {
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (mRequests) {
            while (true) {
                for (VoiceRequest request : mRequests) {
                    if (condition.test(request)) {
                        return request;
                    }
                }
                final long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return null;
                }
                TimeUnit.NANOSECONDS.timedWait(mRequests, left);
            }
        }
    }

    /**
     * Waits for an event.
     *
     * @param namespace the event's namespace, e.g. {@code SpeechRecognizer}
     * @param name      the event's name, e.g. {@code Recognize}
     * @param timeoutMs how long to wait
     * @return the first recorded request carrying that event, or null when none came in time
     * @throws InterruptedException when interrupted while waiting
     */
    public VoiceRequest awaitEvent(String namespace, String name, long timeoutMs) throws InterruptedException {
        return awaitRequest(request -> request.isEvent(namespace, name), timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Makes Speak audio from Recognize audio: 16-bit little-endian PCM at 16 kHz resampled to 24 kHz
     * by linear interpolation.
     *
     * @param pcm16kHz the request's audio
     * @return the same sound at 24 kHz
     */
    public static byte[] speakAudioFrom(byte[] pcm16kHz) {
        final int inSamples = pcm16kHz.length / 2;
        final int outSamples = inSamples * 3 / 2;
        final byte[] out = new byte[outSamples * 2];
        for (int i = 0; i < outSamples; i++) {
            final int numerator = i * 2;
            final int index = numerator / 3;
            final int fraction = numerator % 3;
            final int a = sample(pcm16kHz, index);
            final int b = index + 1 < inSamples ? sample(pcm16kHz, index + 1) : a;
            final int value = a + (b - a) * fraction / 3;
            out[2 * i] = (byte) value;
            out[2 * i + 1] = (byte) (value >> 8);
        }
        return out;
    }

    private static int sample(byte[] pcm, int index) {
        return (short) ((pcm[2 * index] & 0xff) | (pcm[2 * index + 1] << 8));
    }

    // ---- Serving ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final byte[] body = readAll(exchange.getRequestBody());
            final String query = exchange.getRequestURI().getRawQuery();
            final String path = exchange.getRequestURI().getRawPath() + (query != null ? "?" + query : "");
            final Map<String, List<String>> headers = new LinkedHashMap<>(exchange.getRequestHeaders());
            final List<Multipart.Part> parts =
                    Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            final String method = exchange.getRequestMethod();

            final VoiceRequest received = new VoiceRequest(method, path, headers, body, parts, 0);
            final Answer answer = answer(received);
            record(new VoiceRequest(method, path, headers, body, parts, answer.mCode));

            if (answer.mContentType != null) {
                exchange.getResponseHeaders().set("Content-Type", answer.mContentType);
            }
            if (answer.mBody == null) {
                exchange.sendResponseHeaders(answer.mCode, -1);
            } else {
                exchange.sendResponseHeaders(answer.mCode, answer.mBody.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer.mBody);
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println(TAG + ": failed to answer " + exchange.getRequestURI() + ": " + e);
            throw e;
        } finally {
            exchange.close();
        }
    }

    private Answer answer(VoiceRequest request) throws IOException {
        final String path = request.getPath().replaceFirst("\\?.*$", "");
        if (request.getAccessToken() == null || request.getAccessToken().isEmpty()) {
            return Answer.json(403, "{\"error\":\"missing or malformed Authorization: Bearer header\"}");
        }
        if ("PUT".equals(request.getMethod()) && path.endsWith(CAPABILITIES_PATH)) {
            return Answer.noContent();
        }
        if ("POST".equals(request.getMethod()) && path.endsWith(EVENTS_PATH_SUFFIX)) {
            if (request.getEvent() == null) {
                return Answer.json(400, "{\"error\":\"no event JSON part\"}");
            }
            if (request.isEvent("SpeechRecognizer", "Recognize")) {
                return answerRecognize(request);
            }
            return Answer.noContent();
        }
        return Answer.json(404, "{\"error\":\"unknown path " + path + "\"}");
    }

    private Answer answerRecognize(VoiceRequest request) throws IOException {
        final List<StandInDirective> directives = new ArrayList<>();
        final byte[] audio = request.getAudio();
        if (audio != null && audio.length >= 2) {
            directives.add(StandInDirective.speak(UUID.randomUUID().toString(), SPEAK_AUDIO_FORMAT,
                    speakAudioFrom(audio)));
        }
        synchronized (mQueued) {
            directives.addAll(mQueued);
            mQueued.clear();
        }
        if (directives.isEmpty()) {
            return Answer.noContent();
        }
        final List<String> jsonParts = new ArrayList<>();
        final Map<String, Multipart.Attachment> attachments = new LinkedHashMap<>();
        for (StandInDirective directive : directives) {
            jsonParts.add(directive.toJson(request.getDialogRequestId()));
            attachments.putAll(directive.getAttachments());
        }
        final String[] contentType = new String[1];
        final byte[] body = Multipart.write(jsonParts, attachments, contentType);
        return new Answer(200, contentType[0], body);
    }

    private void record(VoiceRequest request) {
        synchronized (mRequests) {
            mRequests.add(request);
            mRequests.notifyAll();
        }
        System.out.println(TAG + ": " + request);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    // ---- Pointing the app here ----

    /**
     * Writes a PKCS12 trust store with the platform's default CAs and this server's certificate,
     * and makes it the JVM's default trust store.
     */
    private void installTrustStore() throws IOException {
        try {
            final KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            int index = 0;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    for (X509Certificate ca : ((X509TrustManager) manager).getAcceptedIssuers()) {
                        store.setCertificateEntry("ca-" + index++, ca);
                    }
                }
            }
            store.setCertificateEntry("voice-service-stand-in", mCertificate.certificate());
            mTrustStore = File.createTempFile("voice-service-stand-in", ".p12");
            mTrustStore.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(mTrustStore)) {
                store.store(out, TRUST_STORE_PASSWORD.toCharArray());
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Can't make the trust store", e);
        }
        for (String property : TRUST_PROPERTIES) {
            if (!mSavedProperties.containsKey(property)) {
                mSavedProperties.put(property, System.getProperty(property));
            }
        }
        System.setProperty("javax.net.ssl.trustStore", mTrustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /**
     * Adds "127.0.0.1 host" lines for localhost and every served host to the file named by
     * {@code jdk.net.hosts.file}, keeping what is there.
     */
    private void writeHostsFile() throws IOException {
        final String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile == null) {
            System.err.println(TAG + ": -Djdk.net.hosts.file is not set; the app's requests to " + mHosts
                    + " won't reach this stand-in");
            return;
        }
        final Path path = Paths.get(hostsFile);
        final List<String> lines = Files.exists(path)
                ? new ArrayList<>(Files.readAllLines(path, StandardCharsets.UTF_8)) : new ArrayList<String>();
        final Set<String> known = new LinkedHashSet<>();
        for (String line : lines) {
            final String[] fields = line.replaceFirst("#.*$", "").trim().split("\\s+");
            for (int i = 1; i < fields.length; i++) {
                known.add(fields[i].toLowerCase(Locale.US));
            }
        }
        final Set<String> wanted = new LinkedHashSet<>();
        wanted.add("localhost");
        wanted.addAll(mHosts);
        for (String host : wanted) {
            if (!known.contains(host)) {
                lines.add("127.0.0.1 " + host);
            }
        }
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        Files.write(path, lines, StandardCharsets.UTF_8);
    }

    /** An HTTP answer. */
    private static final class Answer {
        final int mCode;
        final String mContentType;
        final byte[] mBody;

        Answer(int code, String contentType, byte[] body) {
            mCode = code;
            mContentType = contentType;
            mBody = body;
        }

        static Answer noContent() {
            return new Answer(204, null, null);
        }

        static Answer json(int code, String json) {
            return new Answer(code, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
