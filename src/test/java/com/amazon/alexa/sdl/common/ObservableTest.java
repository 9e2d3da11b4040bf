/*
 * Checks Observable's keyed subscriptions: a subscriber receives values fired after it subscribes;
 * subscribePast also receives the last fired value at once; a second subscription under the same
 * key replaces the first; and cancelSubscription stops delivery.
 */
package com.amazon.alexa.sdl.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ObservableTest {

    /**
     * The constructor's "initial" is never delivered to the plain subscriber, so the list stays
     * empty until "one" is fired.
     */
    private final Observable<String> mObservable = new Observable<>("initial");
    private final List<String> mSeen = new ArrayList<>();

    @Test
    public void subscribeDeliversOnlyLaterValuesAndSubscribePastTheLastOne() {
        mObservable.subscribe("a", mSeen::add);
        assertEquals(0, mSeen.size());
        mObservable.fire("one");
        // "b" receives the last fired value, "one", not the constructor's value.
        mObservable.subscribePast("b", data -> mSeen.add("b:" + data));
        assertEquals(List.of("one", "b:one"), mSeen);
        assertEquals("one", mObservable.getLastDataFired());
    }

    @Test
    public void sameKeyReplacesAndCancelStopsDelivery() {
        mObservable.subscribe("key", data -> mSeen.add("old:" + data));
        // The same key replaces the earlier subscriber, so only "new:x" is recorded, and the
        // cancelled key receives nothing for "y".
        mObservable.subscribe("key", data -> mSeen.add("new:" + data));
        mObservable.fire("x");
        mObservable.cancelSubscription("key");
        mObservable.fire("y");
        assertEquals(List.of("new:x"), mSeen);
    }
}
