package com.amazon.alexa.voice.core.responders;

import com.amazon.alexa.voice.core.Consumable;
import com.amazon.alexa.voice.core.Directive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records every directive instead of handling it, so a test can later accept, reject or check
 * them.
 */
public final class TestResponder extends ComposableResponder {
    // Guard changes with monitor
    private final ArrayList<Consumable<Directive>> values = new ArrayList<>();

    /**
     * Snapshot under the lock, so callers iterate and run callbacks without holding it while
     * respond() keeps adding.
     */
    private List<Consumable<Directive>> copyValues() {
        synchronized (values) {
            return new ArrayList<>(values);
        }
    }

    /**
     * Executes Consumable#accept() action for all received values.
     */
    public void acceptAll() {
        for (Consumable<Directive> dir : copyValues()) {
            dir.accept();
        }
    }

    /**
     * Executes Consumable#accept() action for all received values and clears recorded values.
     */
    public void acceptAllAndReset() {
        final List<Consumable<Directive>> copy = copyValues();
        // Cleared before the callbacks run, so anything recorded during accept() stays for the
        // next round instead of being wiped.
        reset();
        for (Consumable<Directive> dir : copy) {
            dir.accept();
        }
    }

    /**
     * Checks that no values were observed.
     *
     * @throws AssertionError when at least one value was observed.
     */
    public void assertNoValues() {
        if (!copyValues().isEmpty()) {
            throw new AssertionError("Some values are found");
        }
    }

    /**
     * Checks that only given values were received.
     *
     * @param values values which are expected.
     * @throws AssertionError if received values are not equal to the expected ones.
     */
    @SafeVarargs
    public final void assertValues(Consumable<Directive>... values) {
        // Compares the recorded Consumable objects themselves, in order; the Directive overload
        // compares what they carry.
        if (!Arrays.equals(copyValues().toArray(), values)) {
            throw new AssertionError("Values are not the same");
        }
    }

    /**
     * Executes Consumable#reject() action for all received values.
     *
     * @param throwable which is passed to reject
     */
    public void rejectAll(Throwable throwable) {
        for (Consumable<Directive> dir : copyValues()) {
            dir.reject(throwable);
        }
    }

    /**
     * Executes Consumable#reject() action for all received values and clears recorded values.
     *
     * @param throwable which is passed to reject.
     */
    public void rejectAllAndReset(Throwable throwable) {
        final List<Consumable<Directive>> copy = copyValues();
        // Cleared before the callbacks run, so anything recorded during reject() stays for the
        // next round.
        reset();
        for (Consumable<Directive> dir : copy) {
            dir.reject(throwable);
        }
    }

    /**
     * Clears received values.
     */
    public void reset() {
        synchronized (values) {
            values.clear();
        }
    }

    @Override
    public void respond(Consumable<Directive> r) {
        synchronized (values) {
            values.add(r);
        }
    }

    /**
     * Compares the carried directives in order, by equals; a count mismatch fails before any
     * element is checked.
     */
    public void assertValues(Directive... directives) {
        List<Consumable<Directive>> copies = copyValues();
        if (directives.length != copies.size()) {
            throw new AssertionError("Values are not the same");
        }
        // Indexing directives is in range only because the lengths were checked equal above.
        for (int i = 0, length = copies.size(); i < length; ++i) {
            if (!directives[i].equals(copies.get(i).get())) {
                throw new AssertionError("Expected " + directives[i] + ", but found " + copies.get(i).get());
            }
        }

    }
}
