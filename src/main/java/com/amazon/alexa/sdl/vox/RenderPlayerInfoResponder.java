package com.amazon.alexa.sdl.vox;

import com.amazon.alexa.sdl.data.SdlMediaData;
import com.amazon.alexa.sdl.media.MediaPlaybackControlNames;
import com.amazon.alexa.voice.core.Consumable;
import com.amazon.alexa.voice.core.Directive;
import com.amazon.alexa.voice.core.VoiceResponder;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Responds to {@link RenderPlayerInfoDirective}.
 * <p>
 * This class implements the responder interface. It consumes a {@link RenderPlayerInfoDirective}
 * and notifies its listener to render it.
 */
public class RenderPlayerInfoResponder implements VoiceResponder {
    private static final String TAG = RenderPlayerInfoResponder.class.getSimpleName();

    private final ResponderListener mListener;

    public RenderPlayerInfoResponder(ResponderListener listener) {
        mListener = Preconditions.checkNotNull(listener);
    }

    /**
     * Selects an image URL from a list of image sources by a preference list of sizes.
     *
     * @param sources The list of image sources.
     * @return An optional URL of the image selected, absent if the list is empty. When no source
     *         matches a preferred size, the URL of the first source is selected.
     */
    private static Optional<URL> selectImageUrl(List<RenderPlayerInfoDirective.ImageSource> sources) {
        // An empty list yields absent instead of failing at get(0) below.
        if (sources.isEmpty()) {
            return Optional.absent();
        }
        // Preference order outranks list order. For sources labelled small and large, large is
        // chosen because medium is missing and large comes before small. Labels must match
        // exactly, including case.
        for (String size : IMAGE_SOURCE_SELECTION_PREFERENCE) {
            for (RenderPlayerInfoDirective.ImageSource source :  sources) {
                if (source.size().isPresent() && source.size().get().equals(size)) {
                    return Optional.of(source.url());
                }
            }
        }
        // When no label matches, the first source wins, even if it has no size label.
        return Optional.of(sources.get(0).url());
    }

    /**
     * Selects the names of the playback controls that have one.
     *
     * @param controls The list of all the playback controls that are indicated to be displayed.
     * @return The list of playback control names selected for displaying.
     */
    private static List<MediaPlaybackControlNames> selectPlaybackControlNames(
            List<MediaPlaybackControl> controls) {
        // Controls without a name are dropped, and the rest keep their order.
        List<MediaPlaybackControlNames> playbackControlNames = new ArrayList<>();
        for (MediaPlaybackControl control : controls) {
            if (!control.name().isPresent()) {
                continue;
            }
            playbackControlNames.add(control.name().get());
        }
        return playbackControlNames;
    }

    /**
     * Transforms the {@link RenderPlayerInfoDirective} to {@link SdlMediaData}.
     * <p>
     * The title and header are taken as they are, titleSubtext1 becomes the artist and
     * titleSubtext2 the album.
     *
     * @param directive The {@link RenderPlayerInfoDirective} supplying the fields.
     * @return The {@link SdlMediaData} created according to the {@link RenderPlayerInfoDirective}.
     */
    private static SdlMediaData toSdlMediaData(RenderPlayerInfoDirective directive) {
        SdlMediaData.Builder builder = SdlMediaData.builder()
                .provider(directive.providerName())
                .playbackControls(selectPlaybackControlNames(directive.controls()));

        // 215,999,000 ms is 59 h 59 min 59 s. A length at or above it leaves the duration unset,
        // while a length of 0 is passed on.
        if (directive.mediaLengthInMilliseconds() < MAX_TIME_IN_MS) {
            builder.durationInMs(directive.mediaLengthInMilliseconds());
        }

        // Only the arts feed the image; provider logos are not used here.
        Optional<URL> imageUrl = selectImageUrl(directive.arts());
        if (imageUrl.isPresent()) {
            builder.imageUrl(imageUrl.get());
        }
        if (directive.title().isPresent()) {
            builder.title(directive.title().get());
        }
        if (directive.header().isPresent()) {
            builder.header(directive.header().get());
        }
        if (directive.titleSubtext1().isPresent()) {
            builder.artist(directive.titleSubtext1().get());
        }
        if (directive.titleSubtext2().isPresent()) {
            builder.album(directive.titleSubtext2().get());
        } else {
            // The album is always set, empty when absent.
            builder.album("");
        }
        return builder.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void respond(Consumable<Directive> directive) {
        com.amazon.alexa.voice.core.internal.util.Preconditions.instance(directive.get(),
                RenderPlayerInfoDirective.class,
                "A directive " + RenderPlayerInfoDirective.NAMESPACE + "." + RenderPlayerInfoDirective.NAME
                        + " is expected.");
        RenderPlayerInfoDirective renderPlayerInfoDirective = (RenderPlayerInfoDirective) directive.get();

        mListener.onRespondToPlayerInfo(toSdlMediaData(renderPlayerInfoDirective), renderPlayerInfoDirective.audioItemId());

        // The directive is accepted only after the listener returns. If the listener throws, this
        // line is never reached.
        directive.accept();
    }

    /**
     * The interface which must be implemented by client listener to respond to
     * {@link RenderPlayerInfoDirective}.
     */
    public interface ResponderListener {
        /**
         * Notifies the client listener to render widgets with the values provided
         * in the {@link RenderPlayerInfoDirective} for a media playback.
         *
         * @param sdlMediaData The values provided in the directive to render widgets for
         *                     the media playback.
         * @param audioItemId The ID pointing to an audio item.
         */
        void onRespondToPlayerInfo(SdlMediaData sdlMediaData, String audioItemId);
    }

    /**
     * Media lengths at or above this threshold are not passed on as a duration.
     */
    private static final long MAX_TIME_IN_MS = 215999000;

    /**
     * Medium comes first, then the larger sizes, then the smaller ones.
     */
    private static final List<String> IMAGE_SOURCE_SELECTION_PREFERENCE =
                    ImmutableList.of("medium", "large", "x-large", "small", "x-small");
}
