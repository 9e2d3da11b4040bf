/*
 * Models a player-info directive for media display and parses it from JSON. Factory.create walks
 * the payload, content and provider objects, turns image-source arrays and control arrays into
 * ImageSource and MediaPlaybackControl lists, and feeds every value into a Builder. The Builder's
 * build call hands that state to the directive's constructor. The constructor null-checks the
 * required strings and every Optional field, and takes immutable copies of the three lists, so a
 * built directive keeps no link to the builder's mutable lists. ImageSource follows the same
 * builder pattern, with its URL fixed when its builder is created.
 */
package com.amazon.alexa.sdl.vox;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.ImmutableList.copyOf;

import com.amazon.alexa.voice.core.processor.superbowl.ContentProvider;
import com.amazon.alexa.voice.core.processor.superbowl.SuperbowlDirective;
import com.amazon.alexa.voice.core.processor.superbowl.directives.DirectiveBaseFactory;
import com.google.common.base.Optional;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable once built: equals and hashCode cover every field declared here plus whatever the
 * superclass compares.
 */
public class RenderPlayerInfoDirective extends SuperbowlDirective {
    /**
     * The namespace of the directive.
     */
    public static final String NAMESPACE = "TemplateRuntime";

    /**
     * The name of the directive.
     */
    public static final String NAME = "RenderPlayerInfo";

    /**
     * The identifier of the audio item.
     */
    private final String mAudioItemId;

    /**
     * Header text accompanying the media.
     */
    private final Optional<String> mHeader;

    /**
     * The provider of the media.
     */
    private final String mProviderName;

    /**
     * The image sources of the provider's logo.
     */
    private final List<ImageSource> mProviderLogos;

    /**
     * The set of images for the media.
     */
    private final List<ImageSource> mArts;

    /**
     * The main title of the media, for example, the song title for a song.
     */
    private final Optional<String> mTitle;

    /**
     * The length of the media, in milliseconds.
     */
    private final long mMediaLengthInMilliseconds;

    /**
     * The first additional line of text accompanying the media.
     */
    private final Optional<String> mTitleSubtext1;

    /**
     * The second additional line of text accompanying the media.
     */
    private final Optional<String> mTitleSubtext2;

    /**
     * An ordered list of playback controls that modify the playback of the media.
     */
    private final List<MediaPlaybackControl> mMediaPlaybackControls;

    /**
     * Only a Builder's state reaches here. The audio item ID and provider name must have been set
     * or checkNotNull throws NullPointerException, while the Optionals start absent in the builder
     * and so pass.
     */
    RenderPlayerInfoDirective(Builder builder) {
        super(builder);

        mAudioItemId = checkNotNull(builder.mAudioItemId);
        mHeader = checkNotNull(builder.mHeader);
        mProviderName = checkNotNull(builder.mProviderName);
        // ImmutableList.copyOf snapshots the builder's list, so later art, providerLogo or control
        // calls on a reused builder do not change this directive; a null element makes copyOf
        // throw NullPointerException.
        mProviderLogos = copyOf(builder.mProviderLogos);
        mArts = copyOf(builder.mArts);
        mTitle = checkNotNull(builder.mTitle);
        // Not checked here because the builder's setter already rejects negatives, and an unset
        // length stays 0.
        mMediaLengthInMilliseconds = builder.mMediaLengthInMilliseconds;
        mTitleSubtext1 = checkNotNull(builder.mTitleSubtext1);
        mTitleSubtext2 = checkNotNull(builder.mTitleSubtext2);
        mMediaPlaybackControls = copyOf(checkNotNull(builder.mMediaPlaybackControls));
    }

    public List<ImageSource> arts() {
        return mArts;
    }

    public String audioItemId() {
        return mAudioItemId;
    }

    public List<MediaPlaybackControl> controls() {
        return mMediaPlaybackControls;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RenderPlayerInfoDirective that = (RenderPlayerInfoDirective) o;

        // The primitive length is compared first, then each reference field with its own equals,
        // so Optional and list fields compare by content.
        if (mMediaLengthInMilliseconds != that.mMediaLengthInMilliseconds) return false;
        if (!mAudioItemId.equals(that.mAudioItemId)) return false;
        if (!mProviderName.equals(that.mProviderName)) return false;
        if (!mProviderLogos.equals(that.mProviderLogos)) return false;
        if (!mArts.equals(that.mArts)) return false;
        if (!mTitle.equals(that.mTitle)) return false;
        if (!mHeader.equals(that.mHeader)) return false;
        if (!mTitleSubtext1.equals(that.mTitleSubtext1)) return false;
        if (!mMediaPlaybackControls.equals(that.mMediaPlaybackControls)) return false;
        return mTitleSubtext2.equals(that.mTitleSubtext2);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mAudioItemId.hashCode();
        result = 31 * result + mProviderName.hashCode();
        result = 31 * result + mProviderLogos.hashCode();
        result = 31 * result + mArts.hashCode();
        result = 31 * result + mTitle.hashCode();
        // Folds the 64-bit length into an int by XOR of its high and low halves, as Long.hashCode
        // does; for example 4294967297 (high half 1, low half 1) contributes 0.
        result = 31 * result + (int) (mMediaLengthInMilliseconds ^ (mMediaLengthInMilliseconds >>> 32));
        result = 31 * result + mHeader.hashCode();
        result = 31 * result + mTitleSubtext1.hashCode();
        result = 31 * result + mTitleSubtext2.hashCode();
        result = 31 * result + mMediaPlaybackControls.hashCode();
        return result;
    }

    public Optional<String> header() {
        return mHeader;
    }

    public long mediaLengthInMilliseconds() {
        return mMediaLengthInMilliseconds;
    }

    public List<ImageSource> providerLogos() {
        return mProviderLogos;
    }

    public String providerName() {
        return mProviderName;
    }

    public Optional<String> title() {
        return mTitle;
    }

    public Optional<String> titleSubtext1() {
        return mTitleSubtext1;
    }

    public Optional<String> titleSubtext2() {
        return mTitleSubtext2;
    }

    @Override
    public String toString() {
        return "RenderPlayerInfoDirective{" +
                "mAudioItemId='" + mAudioItemId + '\'' +
                ", mProviderName='" + mProviderName + '\'' +
                ", mProviderLogos=" + mProviderLogos +
                ", mArts=" + mArts +
                ", mTitle='" + mTitle + '\'' +
                ", mMediaLengthInMilliseconds=" + mMediaLengthInMilliseconds +
                ", mHeader=" + mHeader +
                ", mTitleSubtext1=" + mTitleSubtext1 +
                ", mTitleSubtext2=" + mTitleSubtext2 +
                ", mMediaPlaybackControls=" + mMediaPlaybackControls +
                '}';
    }

    /**
     * One candidate image: a required URL plus an optional size label, width and height, each
     * absent unless its builder setter was called.
     */
    public static class ImageSource {
        public static ImageSourceBuilder builder(URL url) {
            return new ImageSourceBuilder(url);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ImageSource that = (ImageSource) o;

            // Two sources are equal only when URL, size label and both dimensions all match, with
            // absent matching absent.
            if (!url.equals(that.url)) return false;
            if (!size.equals(that.size)) return false;
            if (!widthPixels.equals(that.widthPixels)) return false;
            return heightPixels.equals(that.heightPixels);

        }

        @Override
        public int hashCode() {
            int result = url.hashCode();
            result = 31 * result + size.hashCode();
            result = 31 * result + widthPixels.hashCode();
            result = 31 * result + heightPixels.hashCode();
            return result;
        }

        public Optional<Integer> heightPixels() {
            return heightPixels;
        }

        public Optional<String> size() {
            return size;
        }

        @Override
        public String toString() {
            return "ImageSource{" +
                    "url=" + url +
                    ", size=" + size +
                    ", widthPixels=" + widthPixels +
                    ", heightPixels=" + heightPixels +
                    '}';
        }

        public URL url() {
            return url;
        }

        public Optional<Integer> widthPixels() {
            return widthPixels;
        }

        /**
         * The URL of the image.
         */
        private final URL url;

        /**
         * The size label of the image.
         */
        private final Optional<String> size;

        /**
         * The width in pixels of the image.
         */
        private final Optional<Integer> widthPixels;

        /**
         * The height in pixels of the image.
         */
        private final Optional<Integer> heightPixels;

        /**
         * Takes the builder's values as they are; the Optionals are immutable, so no copy is
         * needed.
         */
        private ImageSource(ImageSourceBuilder builder) {
            size = builder.size;
            url = builder.url;
            widthPixels = builder.widthPixels;
            heightPixels = builder.heightPixels;
        }

        public static class ImageSourceBuilder {

            public ImageSource build() {
                return new ImageSource(this);
            }

            public ImageSourceBuilder heightPixels(int heightPixels) {
                // Dimensions must be positive. A value of 0 or less throws
                // IllegalArgumentException, which during Factory parsing aborts the whole create
                // call rather than skipping that one source.
                checkArgument(heightPixels > 0);
                this.heightPixels = Optional.of(heightPixels);
                return this;
            }

            public ImageSourceBuilder size(String size) {
                // Optional.of rejects null, so a null label throws NullPointerException instead of
                // leaving the size absent.
                this.size = Optional.of(size);
                return this;
            }

            public ImageSourceBuilder widthPixels(int widthPixels) {
                checkArgument(widthPixels > 0);
                this.widthPixels = Optional.of(widthPixels);
                return this;
            }

            private URL url;

            private Optional<String> size;

            private Optional<Integer> widthPixels;

            private Optional<Integer> heightPixels;

            /**
             * Private, so instances come only from ImageSource.builder, which makes the URL
             * mandatory; the three optional fields start absent.
             */
            private ImageSourceBuilder(URL url) {
                this.url = checkNotNull(url);
                size = Optional.absent();
                widthPixels = Optional.absent();
                heightPixels = Optional.absent();
            }
        }
    }

    /**
     * Holds fields in mutable form. The single-item adders append to lists that start empty, while
     * the list setters replace the list outright.
     */
    public static class Builder extends SuperbowlDirective.Builder<RenderPlayerInfoDirective> {

        @Override
        public RenderPlayerInfoDirective build() {
            return new RenderPlayerInfoDirective(this);
        }

        public Builder art(ImageSource art) {
            // Appends to whichever list is current; after an arts call that is the caller's list
            // itself, so that list must accept additions.
            mArts.add(checkNotNull(art));
            return this;
        }

        public Builder arts(List<ImageSource> arts) {
            // Replaces the list rather than merging with it, discarding anything added earlier
            // through art.
            mArts = checkNotNull(arts);
            return this;
        }

        public Builder audioItemId(String audioItemId) {
            this.mAudioItemId = checkNotNull(audioItemId);
            return this;
        }

        public Builder header(String header) {
            // Optional.of throws NullPointerException on null, so header, title and both subtexts
            // cannot be set to null; leaving them unset keeps them absent.
            this.mHeader = Optional.of(header);
            return this;
        }

        public Builder mediaLengthInMilliseconds(long mediaLengthInMilliseconds) {
            // Zero is allowed and is also the value when the length is never set; a negative
            // length throws IllegalArgumentException.
            checkArgument(mediaLengthInMilliseconds >= 0);
            this.mMediaLengthInMilliseconds = mediaLengthInMilliseconds;
            return this;
        }

        public Builder mediaPlaybackControl(MediaPlaybackControl mediaPlaybackControl) {
            mMediaPlaybackControls.add(checkNotNull(mediaPlaybackControl));
            return this;
        }

        public Builder mediaPlaybackControls(List<MediaPlaybackControl> mediaPlaybackControls) {
            this.mMediaPlaybackControls = checkNotNull(mediaPlaybackControls);
            return this;
        }

        public Builder providerLogo(ImageSource providerLogo) {
            this.mProviderLogos.add(checkNotNull(providerLogo));
            return this;
        }

        public Builder providerLogos(List<ImageSource> providerLogos) {
            this.mProviderLogos = checkNotNull(providerLogos);
            return this;
        }

        public Builder providerName(String providerName) {
            this.mProviderName = checkNotNull(providerName);
            return this;
        }

        /**
         * An ID that identifies the original dialog request in response to which the directive is sent.
         *
         * @param dialogRequestId The existing dialog request ID.
         */
        public Builder setDialogRequestId(String dialogRequestId) {
            // Delegates to the superclass setter after a null check of its own.
            super.dialogRequestId(checkNotNull(dialogRequestId));
            return this;
        }

        /**
         * An ID that identifies the message so it can be referenced in the future.
         *
         * @param messageId The ID as a {@link String}.
         */
        public Builder setMessageId(String messageId) {
            super.messageId(checkNotNull(messageId));
            return this;
        }

        public Builder title(String title) {
            this.mTitle = Optional.of(title);
            return this;
        }

        public Builder titleSubtext1(String titleSubtext1) {
            this.mTitleSubtext1 = Optional.of(titleSubtext1);
            return this;
        }

        public Builder titleSubtext2(String titleSubtext2) {
            this.mTitleSubtext2 = Optional.of(titleSubtext2);
            return this;
        }

        /**
         * Required by the directive's constructor, as is the provider name. The media length below
         * stays 0 when never set and is not required.
         */
        private String mAudioItemId;

        private long mMediaLengthInMilliseconds;

        private String mProviderName;

        /**
         * The lists start empty so the single-item adders work without a prior list setter; the
         * directive copies them at build time.
         */
        private List<ImageSource> mProviderLogos = new ArrayList<>();

        private List<ImageSource> mArts = new ArrayList<>();

        private Optional<String> mTitle = Optional.absent();

        private Optional<String> mHeader = Optional.absent();

        private Optional<String> mTitleSubtext1 = Optional.absent();

        private Optional<String> mTitleSubtext2 = Optional.absent();

        private List<MediaPlaybackControl> mMediaPlaybackControls = new ArrayList<>();

        /**
         * Passes this directive's namespace and name constants to the superclass builder.
         */
        public Builder() {
            super(NAMESPACE, NAME);
        }
    }

    /**
     * Maps a directive JSON object onto a Builder; the key constants name the JSON fields it
     * reads.
     */
    public static class Factory extends DirectiveBaseFactory<RenderPlayerInfoDirective> {
        private static final String ART = "art";

        private static final String AUDIO_ITEM_ID = "audioItemId";

        private static final String CONTENT = "content";

        private static final String ENABLED = "enabled";

        /**
         * The tag used for logging.
         */
        private static final String TAG = Factory.class.getSimpleName();

        private static final String HEADER = "header";

        private static final String HEIGHT_PIXELS = "heightPixels";

        private static final String LOGO = "logo";

        private static final String MEDIA_LENGTH_IN_MS = "mediaLengthInMilliseconds";

        private static final String MEDIA_PLAYBACK_CONTROL = "controls";

        /**
         * Within Factory this key shadows the directive's NAME constant and is used at two levels:
         * the provider's name and each control's name.
         */
        private static final String NAME = "name";

        private static final String PAYLOAD = "payload";

        private static final String PROVIDER = "provider";

        private static final String SELECTED = "selected";

        private static final String SIZE = "size";

        private static final String SOURCES = "sources";

        private static final String TITLE = "title";

        private static final String TITLE_SUBTEXT_1 = "titleSubtext1";

        private static final String TITLE_SUBTEXT_2 = "titleSubtext2";

        private static final String TYPE = "type";

        private static final String URL = "url";

        private static final String WIDTH_PIXELS = "widthPixels";

        private List<MediaPlaybackControl> parseControls(JSONArray controls) throws JSONException {
            List<MediaPlaybackControl> mediaPlaybackControls = new ArrayList<>();
            // Each array entry yields one control, in array order. A missing key is simply not
            // passed to the builder, while a present key of the wrong type makes getBoolean or
            // getString throw JSONException.
            for (int i = 0; i < controls.length(); i++) {
                JSONObject controlJson = controls.getJSONObject(i);
                MediaPlaybackControl.MediaPlaybackControlBuilder builder = MediaPlaybackControl.builder();
                if (controlJson.has(SELECTED)) {
                    builder.selected(controlJson.getBoolean(SELECTED));
                }
                if (controlJson.has(ENABLED)) {
                    builder.enabled(controlJson.getBoolean(ENABLED));
                }
                if (controlJson.has(NAME)) {
                    builder.name(controlJson.getString(NAME));
                }
                if (controlJson.has(TYPE)) {
                    builder.type(controlJson.getString(TYPE));
                }
                mediaPlaybackControls.add(builder.build());
            }
            return mediaPlaybackControls;
        }

        private List<ImageSource> parseImageSources(JSONArray ja) throws JSONException {
            List<ImageSource> imageSources = new ArrayList<>();
            // Order is preserved, and only entries whose URL cannot be parsed are dropped. A
            // missing url key throws JSONException from getString, which is not caught and aborts
            // parsing. For example, three entries whose second holds a malformed URL yield a list
            // of two.
            for (int x = 0; x < ja.length(); x++) {
                JSONObject artJo = ja.getJSONObject(x);
                try {
                    ImageSource.ImageSourceBuilder builder = ImageSource.builder(new URL(artJo.getString(URL)));
                    if (artJo.has(SIZE)) {
                        builder.size(artJo.getString(SIZE));
                    }
                    if (artJo.has(WIDTH_PIXELS)) {
                        builder.widthPixels(artJo.getInt(WIDTH_PIXELS));
                    }
                    if (artJo.has(HEIGHT_PIXELS)) {
                        builder.heightPixels(artJo.getInt(HEIGHT_PIXELS));
                    }
                    imageSources.add(builder.build());
                } catch (MalformedURLException e) {
                    // Sources with a malformed URL are skipped.
                }
            }
            return imageSources;
        }

        @Override
        public RenderPlayerInfoDirective create(JSONObject jo, ContentProvider contentProvider) throws JSONException {
            jo.toString();

            // Required chain: payload, payload.content, content.provider and provider.logo must
            // all be objects. logo.sources, provider.name, content.mediaLengthInMilliseconds and
            // payload.audioItemId must also exist, or a JSONException ends creation.
            JSONObject payload = jo.getJSONObject(PAYLOAD);
            JSONObject content = payload.getJSONObject(CONTENT);
            JSONObject provider = content.getJSONObject(PROVIDER);
            JSONObject logo = provider.getJSONObject(LOGO);
            RenderPlayerInfoDirective.Builder builder = new RenderPlayerInfoDirective.Builder();
            builder.providerName(provider.getString(NAME))
                    .providerLogos(parseImageSources(logo.getJSONArray(SOURCES)))
                    .mediaLengthInMilliseconds(content.getLong(MEDIA_LENGTH_IN_MS))
                    .audioItemId(payload.getString(AUDIO_ITEM_ID))
                    .messageId(getMessageId(jo));

            // The dialog request ID is optional and is set only when the base factory returns one;
            // the message ID is always passed.
            if (getDialogRequestId(jo) != null) {
                builder.dialogRequestId(getDialogRequestId(jo));
            }

            // Optional text fields stay absent when their key is missing; when present, they are
            // read as strings through optString.
            if (content.has(HEADER)) {
                builder.header(content.optString(HEADER));
            }

            if (content.has(TITLE)) {
                builder.title(content.optString(TITLE));
            }

            if (content.has(TITLE_SUBTEXT_1)) {
                builder.titleSubtext1(content.optString(TITLE_SUBTEXT_1));
            }

            if (content.has(TITLE_SUBTEXT_2)) {
                builder.titleSubtext2(content.optString(TITLE_SUBTEXT_2));
            }

            // Art sits under content.art.sources. Without an art key the directive gets an empty
            // art list, but an art object lacking sources throws JSONException.
            if (content.has(ART)) {
                builder.arts(parseImageSources(content.getJSONObject(ART).getJSONArray(SOURCES)));
            }

            // Controls are read from the payload beside audioItemId, not from content.
            if (payload.has(MEDIA_PLAYBACK_CONTROL)) {
                builder.mediaPlaybackControls(parseControls(payload.getJSONArray(MEDIA_PLAYBACK_CONTROL)));
            }

            // Build runs the constructor's null checks; the required reads above have already
            // supplied the audio item ID and provider name.
            return builder.build();
        }
    }
}
