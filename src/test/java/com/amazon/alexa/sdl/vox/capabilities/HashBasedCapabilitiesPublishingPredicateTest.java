/*
 * Drives a DcfCapabilitiesManager whose DeviceCapabilitiesPublisher is gated by a
 * HashBasedCapabilitiesPublishingPredicate. An OkHttp interceptor takes the network's place: it
 * records each request's host and answers 204, or 500 while mFailing is set. The manager and the
 * predicate are given the same default preferences, hasher and Gson. The test publishes several
 * capability sets, switches the endpoint preference and clears the stored hashes, and after each
 * step checks how many requests went out and to which host.
 */
package com.amazon.alexa.sdl.vox.capabilities;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.alexa.sdl.testing.HostTestCase;
import com.amazon.alexa.voice.core.capabilities.Capability;
import com.amazon.alexa.voice.core.capabilities.DeviceCapabilities;
import com.amazon.alexa.voice.core.capabilities.DeviceCapabilitiesPublisher;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Capabilities are published only when the hash of their JSON differs from the one stored for the selected endpoint
 * after the last successful publish.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HashBasedCapabilitiesPublishingPredicateTest extends HostTestCase {
    /**
     * Host of every request the interceptor saw, in order; indexes 3 and 5 are checked below.
     */
    private final List<String> mPublishedTo = new ArrayList<>();
    /**
     * Read by the interceptor on each request; when true, the answer is 500 instead of 204.
     */
    private boolean mFailing;

    @Test
    public void publishesOnlyWhatTheSelectedEndpointHasNotGot() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mApp);
        Gson gson = new Gson();
        Hasher hasher = new Hasher();
        // The app's manager and publisher, over an HTTP client that records each PUT and answers it.
        OkHttpClient http = new OkHttpClient.Builder().addInterceptor(chain -> {
            mPublishedTo.add(chain.request().url().host());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(mFailing ? 500 : 204).message("").body(ResponseBody.create(null, "")).build();
        }).build();
        DcfCapabilitiesManager manager = new DcfCapabilitiesManager(new DeviceCapabilitiesPublisher(http,
                () -> "token", gson, new HashBasedCapabilitiesPublishingPredicate(preferences, hasher, gson)),
                preferences, gson, hasher);
        DeviceCapabilities speech = capabilities("SpeechRecognizer", "SpeechSynthesizer");

        // Trace: the failing publish sends request 1 and gets a 500, the next publish of the same
        // set still sends request 2, and the same interfaces in another order send nothing, so the
        // count is 2.
        mFailing = true;
        manager.publish(speech);
        mFailing = false;
        manager.publish(speech);
        manager.publish(capabilities("SpeechSynthesizer", "SpeechRecognizer"));
        assertEquals(2, mPublishedTo.size());

        // Adding AudioPlayer changes the set, so a third request goes out.
        manager.publish(capabilities("SpeechRecognizer", "SpeechSynthesizer", "AudioPlayer"));
        assertEquals(3, mPublishedTo.size());

        // After switching to Beta the same speech set is sent again, as request 4 (index 3), to
        // the Beta host.
        preferences.edit().putString("menu_avs_endpoint", "Beta").commit();
        manager.publish(speech);
        assertEquals("api-beta.example", mPublishedTo.get(3));
        // Back on ProdNA the last set sent there had AudioPlayer, so the first speech publish goes
        // out and the second is held back: 5 in all.
        preferences.edit().putString("menu_avs_endpoint", "ProdNA").commit();
        manager.publish(speech);
        manager.publish(speech);
        assertEquals(5, mPublishedTo.size());

        // With the hashes removed, speech goes out again as request 6, to the ProdNA host.
        manager.removeCapabilitiesHashes();
        manager.publish(speech);
        assertEquals(6, mPublishedTo.size());
        assertEquals("api.amazonalexa.com", mPublishedTo.get(5));
    }

    /**
     * One Capability per name, each at version "1.0", in the order given.
     */
    private static DeviceCapabilities capabilities(String... interfaces) {
        List<Capability> capabilities = new ArrayList<>();
        for (String name : interfaces) {
            capabilities.add(new Capability(name, "1.0"));
        }
        return new DeviceCapabilities(capabilities);
    }
}
