/*
 * Builds OkHttpClient instances that only negotiate TLS 1.2, trust the platform's default
 * certificate store and send every call through LoggingInterceptor. The create overloads chain:
 * the no-argument form passes 10 seconds for each timeout, the three-argument form adds a ping
 * interval of 0, and the four-argument form does the work. LoggingInterceptor logs the outgoing
 * request first, then proceeds the chain and logs either the failure or the status, timing and
 * response headers.
 */
package com.amazon.alexa.voice.core.http;

import com.amazon.alexa.voice.core.Logger;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

/**
 * Manually configure SSLSocketFactory to enable TLSv1.2 by default.
 * <p/>
 * The created clients use the platform's default trust manager, allow only TLSv1.2,
 * keep no idle connections in the connection pool and log requests and responses.
 */
public final class TLSv12HttpClient {
    /**
     * A utility class should not have a public constructor.
     */
    private TLSv12HttpClient() {
        // Throwing instead of leaving the body empty also stops instantiation from inside the
        // class.
        throw new IllegalStateException("No instances!");
    }

    /**
     * Create a custom OkHttpClient with TLSv1.2 enabled.
     *
     * @return an OkHttpClient with TLSv1.2 enabled
     */
    public static OkHttpClient create() {
        return create(10, 10 , 10);
    }

    public static OkHttpClient create(final int writeTimeout, final int readTimeout, final int connectTimeout) {
        // A ping interval of 0 leaves pinging off, because the four-argument form only applies
        // positive values.
        return create(writeTimeout, readTimeout, connectTimeout, 0);
    }

    public static OkHttpClient create(final int writeTimeout, final int readTimeout, final int connectTimeout,
                                      final int pingInterval) {
        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            trustManagerFactory.init((KeyStore) null);

            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // OkHttpClient.Builder.sslSocketFactory needs the X509TrustManager alongside the
            // factory, so any other set of trust managers fails fast with IllegalStateException.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers: " + Arrays.toString(trustManagers));
            }
            final X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

            final SSLContext context = SSLContext.getInstance("TLSv1.2");
            // Null key managers mean no client certificate is presented.
            context.init(null, new TrustManager[] {trustManager}, new SecureRandom());
            SSLSocketFactory socketFactory = new Tls12SocketFactory(context.getSocketFactory());

            // The single spec keeps the MODERN_TLS cipher suites but limits versions to TLS 1.2,
            // and with no cleartext spec in the list plain http URLs are refused.
            final ConnectionSpec connectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build();
            // Timeouts are in seconds; ConnectionPool(0, 1 ns) keeps no idle connections, so a
            // connection is not held for reuse once a call finishes.
            final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .sslSocketFactory(socketFactory, trustManager)
                    .connectionSpecs(Collections.singletonList(connectionSpec))
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                    .addInterceptor(new LoggingInterceptor());

            if (pingInterval > 0) {
                builder.pingInterval(pingInterval, TimeUnit.SECONDS);
            }

            return builder.build();
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // Setup failures are wrapped unchecked with the original cause, so callers of create
            // need not declare them.
            throw new RuntimeException(e);
        }
    }

    static class LoggingInterceptor implements Interceptor {

        private Response proceedAndLog(final Chain chain, final Request request) throws IOException {
            final long startNanos = System.nanoTime();
            final Response response;
            try {
                response = chain.proceed(request);
            } catch (final Exception e) {
                // Catching Exception and rethrowing it still fits the IOException signature
                // through precise rethrow, so runtime failures are logged too.
                Logger.debug("<-- HTTP FAILED: " + e);

                throw e;
            }

            // Covers the whole downstream chain, including the network round trip; toMillis
            // truncates, so 1,999,999 ns logs as 1ms.
            final long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);

            // Uses the URL of the response's own request, which after a followed redirect differs
            // from the one logRequest printed.
            Logger.debug("<-- " + response.code() + ' ' + response.message() + ' ' + response.request().url() + " ("
                    + tookMs + "ms)");

            Headers headers = response.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                Logger.debug(headers.name(i) + ": " + headers.value(i));
            }

            return response;
        }

        private void logRequest(final Chain chain, final Request request) throws IOException {
            final RequestBody requestBody = request.body();
            final boolean hasRequestBody = requestBody != null;

            final Connection connection = chain.connection();
            // For an interceptor added with addInterceptor, chain.connection() is null, so the
            // logged protocol is then always HTTP/1.1.
            final Protocol protocol = connection != null ? connection.protocol() : Protocol.HTTP_1_1;
            String requestStartMessage = "--> " + request.method() + ' ' + request.url() + ' ' + protocol;
            if (hasRequestBody) {
                requestStartMessage += " (" + requestBody.contentLength() + "-byte body)";
            }
            Logger.debug(requestStartMessage);

            if (hasRequestBody) {
                // Log the body's content type and length explicitly.
                if (requestBody.contentType() != null) {
                    Logger.debug("Content-Type: " + requestBody.contentType());
                }
                // A length of -1 means unknown, so no Content-Length line is written for it.
                if (requestBody.contentLength() != -1) {
                    Logger.debug("Content-Length: " + requestBody.contentLength());
                }
            }

            Headers headers = request.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                // Names are matched case-insensitively, so a header sent as content-type is
                // skipped as well.
                final String name = headers.name(i);
                // Skip headers from the request body as they are explicitly logged above.
                if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                    // Keep credentials out of the log.
                    final String value = "Authorization".equalsIgnoreCase(name) ? "<redacted>" : headers.value(i);
                    Logger.debug(name + ": " + value);
                }
            }
        }

        @Override
        public Response intercept(final Chain chain) throws IOException {
            final Request request = chain.request();

            // Logging the request before proceeding makes it appear even when the call later
            // fails.
            logRequest(chain, request);

            return proceedAndLog(chain, request);
        }
    }

}
