package com.amazon.alexa.sdl;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.smartdevicelink.proxy.rpc.Choice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lets the driver pick one item of a list on the head unit.
 */
public class SdlInteractionManager {
    private static final String TAG = SdlInteractionManager.class.getSimpleName();

    private final SdlRequestClient mRequestClient;
    /**
     * Gives each choice set and each choice its own id for the whole connection.
     */
    private final AtomicInteger mNextId = new AtomicInteger(1);

    /**
     * @param requestClient sends the choice set and the interaction.
     */
    public SdlInteractionManager(SdlRequestClient requestClient) {
        mRequestClient = Preconditions.checkNotNull(requestClient);
    }

    /**
     * Creates a choice set of the items (CreateInteractionChoiceSet) and shows it
     * (PerformInteraction).
     *
     * @param title the title shown above the choices.
     * @param choices the items, in the order shown.
     * @param <T> the kind of item.
     * @return the item the driver picked; fails when the head unit refuses or the pick is unknown.
     */
    public <T extends SdlChoice> ListenableFuture<T> showChoices(final String title, List<T> choices) {
        final int choiceSetId = mNextId.getAndIncrement();
        final Map<Integer, T> itemsById = new HashMap<>();
        List<Choice> sdlChoices = new ArrayList<>();
        for (T item : choices) {
            int choiceId = mNextId.getAndIncrement();
            Choice choice = item.toChoice();
            choice.setChoiceID(choiceId);
            itemsById.put(choiceId, item);
            sdlChoices.add(choice);
        }
        ListenableFuture<Integer> picked = Futures.transformAsync(
                mRequestClient.createChoiceSet(choiceSetId, sdlChoices),
                new AsyncFunction<Void, Integer>() {
                    @Override
                    public ListenableFuture<Integer> apply(Void input) {
                        return mRequestClient.performInteraction(title, choiceSetId);
                    }
                }, MoreExecutors.directExecutor());
        return Futures.transform(picked, new Function<Integer, T>() {
            @Override
            public T apply(Integer choiceId) {
                T item = itemsById.get(choiceId);
                if (item == null) {
                    throw new IllegalStateException("Unknown choice " + choiceId);
                }
                return item;
            }
        }, MoreExecutors.directExecutor());
    }
}
