package com.amazon.alexa.voice.core.channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares the audio output among the channels attached to it: of the acquired channels, the one with
 * the smallest priority value (the first attached on a tie) is in the foreground and the others in
 * the background. It re-arbitrates whenever an attached channel is acquired or released.
 */
public class ChannelCoordinator {
    private static final String TAG = ChannelCoordinator.class.getSimpleName();

    /** Guarded by itself. */
    private final List<Channel> mChannels = new ArrayList<>();

    /**
     * Attaches a channel, whose state is then decided here.
     *
     * @param channel the channel to attach
     * @return this coordinator
     */
    public ChannelCoordinator attach(Channel channel) {
        synchronized (mChannels) {
            if (!mChannels.contains(channel)) {
                mChannels.add(channel);
            }
        }
        channel.setCoordinator(this);
        arbitrate();
        return this;
    }

    /**
     * Works out every attached channel's state and tells the channels whose state changed.
     */
    synchronized void arbitrate() {
        final List<Channel> channels;
        synchronized (mChannels) {
            channels = new ArrayList<>(mChannels);
        }
        Channel foreground = null;
        for (Channel channel : channels) {
            if (channel.isAcquired() && (foreground == null || channel.getPriority() < foreground.getPriority())) {
                foreground = channel;
            }
        }
        // Channels that lose the foreground hear of it before the new foreground channel starts.
        for (Channel channel : channels) {
            if (channel != foreground) {
                channel.updateState(channel.isAcquired() ? Channel.State.BACKGROUND : Channel.State.NONE);
            }
        }
        if (foreground != null) {
            foreground.updateState(Channel.State.FOREGROUND);
        }
    }
}
