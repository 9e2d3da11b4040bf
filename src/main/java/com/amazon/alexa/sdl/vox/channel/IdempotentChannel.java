/*
 * Wraps a Channel with an active flag so that activation and release reach the channel only when
 * the flag changes. Callers may call activate or deactivate repeatedly: activate, activate,
 * deactivate yields one acquireActivation and one releaseActivation. The flag tracks calls made
 * through this wrapper, not the channel's own state.
 */
package com.amazon.alexa.sdl.vox.channel;

import android.support.annotation.VisibleForTesting;

import com.amazon.alexa.voice.core.channel.Channel;
import com.amazon.alexa.voice.core.channel.ChannelCoordinator;
import com.google.common.base.Preconditions;

public class IdempotentChannel {
    private final Channel mChannel;
    private final Runnable mAcquireActivationRunnable;
    private final Runnable mReleaseActivationRunnable;

    /**
     * False after construction; changed only by activate, deactivate or the package-private
     * setters.
     */
    private boolean mIsActive;

    private static final boolean ACTIVE = true;
    private static final boolean INACTIVE = false;


    public IdempotentChannel(int id, int priority) {
        mChannel = new Channel(id, priority);
        mIsActive = INACTIVE;

        // The test constructor takes these actions as parameters, so channel calls are routed
        // through runnables in both constructors.
        mAcquireActivationRunnable = new Runnable() {
            @Override
            public void run() {
                mChannel.acquireActivation();
            }
        };

        mReleaseActivationRunnable = new Runnable() {
            @Override
            public void run() {
                mChannel.releaseActivation();
            }
        };
    }

    public void activate() {
        if (!mIsActive) {
            // The flag is set before acquiring, so an activate that re-enters during
            // acquireActivation is ignored.
            setActiveFlag();
            mAcquireActivationRunnable.run();
        }
    }

    /**
     * Returns this so that listener registration and attachTo can be chained when building the
     * channel.
     */
    IdempotentChannel addListener(Channel.Listener listener) {
        mChannel.addListener(listener);
        return this;
    }

    IdempotentChannel attachTo(ChannelCoordinator channelCoordinator) {
        Preconditions.checkNotNull(channelCoordinator).attach(mChannel);
        return this;
    }

    public void deactivate() {
        if (mIsActive) {
            setInactiveFlag();
            mReleaseActivationRunnable.run();
        }
    }

    public int getId() {
        return mChannel.getId();
    }

    public int getPriority() {
        return mChannel.getPriority();
    }

    public Channel getVoxChannel() {
        return mChannel;
    }

    @VisibleForTesting
    boolean peekAtIsActiveFlagForTesting() {
        return mIsActive;
    }

    /**
     * Changes only the flag, not the channel, so it decides whether the next activate or
     * deactivate is forwarded or skipped.
     */
    void setActiveFlag() {
        mIsActive = ACTIVE;
    }

    void setInactiveFlag() {
        mIsActive = INACTIVE;
    }

    /**
     * Test constructor: channel calls go through the given runnables, and the channel is neither
     * attached nor given listeners here.
     */
    @VisibleForTesting
    IdempotentChannel(Channel channel,
                      Runnable acquireActivationRunnable,
                      Runnable releaseActivationRunnable) {
        mChannel = Preconditions.checkNotNull(channel);
        mIsActive = INACTIVE;
        mAcquireActivationRunnable = Preconditions.checkNotNull(acquireActivationRunnable);
        mReleaseActivationRunnable = Preconditions.checkNotNull(releaseActivationRunnable);
    }
}
