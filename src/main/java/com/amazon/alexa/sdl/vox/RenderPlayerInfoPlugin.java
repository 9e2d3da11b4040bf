package com.amazon.alexa.sdl.vox;

import android.support.annotation.NonNull;

import com.amazon.alexa.sdl.data.SdlMediaData;
import com.amazon.alexa.voice.core.VoiceResponder;
import com.amazon.alexa.voice.core.processor.superbowl.directives.DirectiveBaseFactory;
import com.google.common.base.Preconditions;

/**
 * Handles TemplateRuntime.RenderPlayerInfo: its factory parses the directive, its responder turns it
 * into {@link SdlMediaData}, and the result goes to a {@link RenderPlayerInfoListener}.
 */
public class RenderPlayerInfoPlugin implements RenderPlayerInfoResponder.ResponderListener {
    private static final String TAG = RenderPlayerInfoPlugin.class.getSimpleName();

    /**
     * Hears the player information to show.
     */
    public interface RenderPlayerInfoListener {
        /**
         * @param mediaData what to show for the item
         * @param audioItemId the item it belongs to
         */
        void onRenderPlayerInfo(SdlMediaData mediaData, String audioItemId);
    }

    private final RenderPlayerInfoListener mListener;
    private final DirectiveBaseFactory<RenderPlayerInfoDirective> mDirectiveFactory;
    private final VoiceResponder mResponder;

    /**
     * @param listener hears each RenderPlayerInfo
     */
    public RenderPlayerInfoPlugin(@NonNull RenderPlayerInfoListener listener) {
        mListener = Preconditions.checkNotNull(listener);
        mDirectiveFactory = new RenderPlayerInfoDirective.Factory();
        mResponder = new RenderPlayerInfoResponder(this);
    }

    /**
     * @return the factory to register for {@link RenderPlayerInfoDirective#NAMESPACE}.{@link
     *         RenderPlayerInfoDirective#NAME}
     */
    public DirectiveBaseFactory<RenderPlayerInfoDirective> getDirectiveFactory() {
        return mDirectiveFactory;
    }

    /**
     * @return the responder to register for {@link RenderPlayerInfoDirective}
     */
    public VoiceResponder getResponder() {
        return mResponder;
    }

    @Override
    public void onRespondToPlayerInfo(SdlMediaData sdlMediaData, String audioItemId) {
        mListener.onRenderPlayerInfo(sdlMediaData, audioItemId);
    }
}
