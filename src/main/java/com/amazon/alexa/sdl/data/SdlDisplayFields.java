package com.amazon.alexa.sdl.data;

import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A user-facing representation of SDL visual output data.
 */
public final class SdlDisplayFields {
    private static final String TAG = SdlDisplayFields.class.getSimpleName();
    private final Optional<String> mTextLine1;
    private final Optional<String> mTextLine2;
    private final Optional<String> mTextLine3;
    private final Optional<String> mTextLine4;
    private final Optional<String> mMediaTrack;
    private final Optional<SdlFileId> mGraphicFileId;
    private final Optional<List<SdlSoftButtonType>> mSoftButtons;
    private final Optional<SdlFileId> mPlaceholderFileId;
    private final Optional<SdlFileId> mFallbackFileId;
    private final Optional<URL> mImageDownloadUrl;

    /**
     * Every field starts absent.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates an SDL DisplayFields builder with the provided system image and no text fields
     *
     * @param systemImage Must be a system image Id, and not null
     * @return The DisplayFields builder primed with the provided system image Id
     */
    public static Builder builderWithDefaultImage(@NonNull final SdlFileId systemImage) {
        // Goes through systemGraphicFileId, so passing a temp file Id throws
        // IllegalArgumentException.
        return builder().systemGraphicFileId(systemImage);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SdlDisplayFields that = (SdlDisplayFields) o;

        // Compares all ten fields. Keep this in step with hashCode whenever a field is added.
        if (!mTextLine1.equals(that.mTextLine1)) {
            return false;
        }
        if (!mTextLine2.equals(that.mTextLine2)) {
            return false;
        }
        if (!mTextLine3.equals(that.mTextLine3)) {
            return false;
        }
        if (!mTextLine4.equals(that.mTextLine4)) {
            return false;
        }
        if (!mMediaTrack.equals(that.mMediaTrack)) {
            return false;
        }
        if (!mGraphicFileId.equals(that.mGraphicFileId)) {
            return false;
        }
        if (!mSoftButtons.equals(that.mSoftButtons)) {
            return false;
        }
        if (!mPlaceholderFileId.equals(that.mPlaceholderFileId)) {
            return false;
        }
        if (!mFallbackFileId.equals(that.mFallbackFileId)) {
            return false;
        }
        return mImageDownloadUrl.equals(that.mImageDownloadUrl);
    }

    public Optional<SdlFileId> getFallbackFileId() {
        return mFallbackFileId;
    }

    public Optional<SdlFileId> getGraphicFileId() {
        return mGraphicFileId;
    }

    public Optional<URL> getImageDownloadUrl() {
        return mImageDownloadUrl;
    }

    public Optional<String> getMediaTrack() {
        return mMediaTrack;
    }

    public Optional<SdlFileId> getPlaceholderFileId() {
        return mPlaceholderFileId;
    }

    public Optional<List<SdlSoftButtonType>> getSoftButtons() {
        return mSoftButtons;
    }

    public Optional<String> getTextLine1() {
        return mTextLine1;
    }

    public Optional<String> getTextLine2() {
        return mTextLine2;
    }

    public Optional<String> getTextLine3() {
        return mTextLine3;
    }

    public Optional<String> getTextLine4() {
        return mTextLine4;
    }

    @Override
    public int hashCode() {
        int result = mTextLine1.hashCode();
        result = 31 * result + mTextLine2.hashCode();
        result = 31 * result + mTextLine3.hashCode();
        result = 31 * result + mTextLine4.hashCode();
        result = 31 * result + mMediaTrack.hashCode();
        result = 31 * result + mGraphicFileId.hashCode();
        result = 31 * result + mSoftButtons.hashCode();
        result = 31 * result + mPlaceholderFileId.hashCode();
        result = 31 * result + mFallbackFileId.hashCode();
        result = 31 * result + mImageDownloadUrl.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SdlDisplayFields{" + "mTextLine1=" + mTextLine1 + ", mTextLine2=" + mTextLine2
                + ", mTextLine3=" + mTextLine3 + ", mTextLine4=" + mTextLine4 + ", mMediaTrack="
                + mMediaTrack + ", mGraphicFileId=" + mGraphicFileId + ", mSoftButtons="
                + mSoftButtons + ", mPlaceholderFileId=" + mPlaceholderFileId
                + ", mFallbackFileId=" + mFallbackFileId + ", mImageDownloadUrl=" + mImageDownloadUrl
                + '}';
    }

    /**
     * Takes the builder's Optionals as they are. Both Builder constructors set every one, so no
     * field is ever null, and equals and hashCode call methods on the fields without null checks.
     */
    private SdlDisplayFields(Builder builder) {
        mTextLine1 = builder.mLine1;
        mTextLine2 = builder.mLine2;
        mTextLine3 = builder.mLine3;
        mTextLine4 = builder.mLine4;
        mMediaTrack = builder.mMediaTrack;
        mGraphicFileId = builder.mFileId;
        mSoftButtons = builder.mButtons;
        mPlaceholderFileId = builder.mPlaceholderFileId;
        mFallbackFileId = builder.mFallbackFileId;
        mImageDownloadUrl = builder.mImageDownloadUrl;
    }

    /**
     * The new builder starts with this display's values. It shares the same button list until
     * addButton or buttons replaces it.
     */
    public static Builder builder(SdlDisplayFields display) {
        return new Builder(display);
    }

    /**
     * Creates a display fields builder from the provided display fields, substituting the provided
     * defaultImage if no image or image url are present in the provided display fields
     *
     * @param display Must not be null
     * @param defaultImage Must be a system image id, and not null
     * @return The display fields builder, primed with the provided display fields, but replacing
     * the fileId with the defaultImage if this display did not already have a graphic
     */
    public static Builder builderWithDefaultImage(@NonNull final SdlDisplayFields display,
            @NonNull final SdlFileId defaultImage) {
        Builder builder = builder(display);
        // A temp file Id counts as an existing graphic, and so does a download URL. The default is
        // applied only when both are absent.
        if (!builder.mFileId.isPresent() && !builder.mImageDownloadUrl.isPresent()) {
            builder.systemGraphicFileId(defaultImage);
        }
        return builder;
    }

    /**
     * Setters return this for chaining, and a later call overwrites an earlier one. The image
     * fields depend on call order: systemGraphicFileId clears the URL, while imageDownloadUrl
     * clears only a system file Id.
     */
    public static class Builder {
        private Optional<String> mLine1;
        private Optional<String> mLine2;
        private Optional<String> mLine3;
        private Optional<String> mLine4;
        private Optional<String> mMediaTrack;
        private Optional<SdlFileId> mFileId;
        private Optional<List<SdlSoftButtonType>> mButtons;
        private Optional<SdlFileId> mPlaceholderFileId;
        private Optional<SdlFileId> mFallbackFileId;
        private Optional<URL> mImageDownloadUrl;

        /**
         * Adds the provided button to the builder
         *
         * @return This builder
         */
        public Builder addButton(@NonNull final SdlSoftButtonType button) {
            if (mButtons.isPresent()) {
                // Copies the list before adding. A builder made from an existing display holds
                // that display's list, so adding in place would change the already built object.
                mButtons = Optional.of(new ArrayList<>(mButtons.get()));
                mButtons.get().add(button);
            } else {
                // The first button creates the list. For equals, an absent list and an empty list
                // are different values.
                List<SdlSoftButtonType> buttons = new ArrayList<>();
                buttons.add(button);
                mButtons = Optional.of(buttons);
            }

            return this;
        }

        public SdlDisplayFields build() {
            return new SdlDisplayFields(this);
        }

        /**
         * Sets the button list
         *
         * @return This builder
         */
        public Builder buttons(@NonNull final List<SdlSoftButtonType> softButtons) {
            // A null list throws NullPointerException. The copy keeps later changes to the
            // caller's list out of this builder.
            mButtons = Optional.of(new ArrayList<>(Preconditions.checkNotNull(softButtons)));
            return this;
        }

        /**
         * Sets the provided fallback file id so the display will have a backup icon if
         * it is unable to download the image at the provided url
         *
         * @return This builder
         */
        public Builder fallbackFileId(@NonNull final SdlFileId fallbackFileId) {
            mFallbackFileId = Optional.of(fallbackFileId);
            return this;
        }

        /**
         * Sets the image download url which the SDL display should try to download an image from
         *
         * @param imageDownloadUrl Must be downloadable image url, and not null
         * @return This builder
         */
        public Builder imageDownloadUrl(@NonNull final URL imageDownloadUrl) {
            // Only a system file Id is cleared below. A temp file Id stays in place next to the
            // URL.
            mImageDownloadUrl = Optional.of(imageDownloadUrl);
            // Clear a previously set system image Id
            if (mFileId.isPresent() && mFileId.get().isIdForSystemFile()) {
                this.mFileId = Optional.absent();
            }
            return this;
        }

        /**
         * Sets the media track for this display
         *
         * @return This builder
         */
        public Builder mediaTrack(@NonNull final String mediaTrack) {
            mMediaTrack = Optional.of(mediaTrack);
            return this;
        }

        /**
         * Sets a place holder image in case we cannot fetch the image from downloadUrl
         *
         * @return This builder
         */
        public Builder placeHolderFileId(@NonNull SdlFileId placeholderFileId) {
            mPlaceholderFileId = Optional.of(placeholderFileId);
            return this;
        }

        /**
         * Sets this builder's graphic image to the provided system image Id, Overrides any previously
         * provided fileId or imageDownloadUrl
         *
         * @param systemImage Must be a system image Id, and not null
         * @return The builder primed with the provided system image Id
         */
        public Builder systemGraphicFileId(@NonNull final SdlFileId systemImage) {
            // Throws IllegalArgumentException for a temp Id before any field changes.
            Preconditions.checkArgument(systemImage.isIdForSystemFile(),
                    "Provided fileId is not a system file Id" + systemImage.getIdentifier());
            mFileId = Optional.of(systemImage);
            // Ensure the system image is used instead of an image download Url
            mImageDownloadUrl = Optional.absent();
            return this;
        }

        /**
         * Sets the graphic fileId to a temp image Id
         *
         * @param fileId Must be a temp image Id, and not null
         * @return This builder
         */
        public Builder tempFileId(@NonNull final SdlFileId fileId) {
            // Throws IllegalArgumentException for a system Id. Unlike systemGraphicFileId, this
            // leaves any download URL in place.
            Preconditions.checkArgument(!fileId.isIdForSystemFile(),
                    "Provided fileId is not a temp file Id " + fileId.getIdentifier());
            mFileId = Optional.of(fileId);
            return this;
        }

        /**
         * Adds text line 1
         *
         * @return This builder
         */
        public Builder textLine1(@NonNull final String text) {
            mLine1 = Optional.of(text);
            return this;
        }

        /**
         * Adds text line 2
         *
         * @return This builder
         */
        public Builder textLine2(@NonNull final String text) {
            mLine2 = Optional.of(text);
            return this;
        }

        /**
         * Adds text line 3
         *
         * @return This builder
         */
        public Builder textLine3(@NonNull final String text) {
            mLine3 = Optional.of(text);
            return this;
        }

        /**
         * Adds text line 4
         *
         * @return This builder
         */
        public Builder textLine4(@NonNull final String text) {
            mLine4 = Optional.of(text);
            return this;
        }

        /**
         * Every field starts absent, never null.
         */
        private Builder() {
            mLine1 = Optional.absent();
            mLine2 = Optional.absent();
            mLine3 = Optional.absent();
            mLine4 = Optional.absent();
            mMediaTrack = Optional.absent();
            mFileId = Optional.absent();
            mButtons = Optional.absent();
            mPlaceholderFileId = Optional.absent();
            mFallbackFileId = Optional.absent();
            mImageDownloadUrl = Optional.absent();
        }

        /**
         * Takes the display's Optionals by reference. The button list is therefore shared, which
         * is why addButton copies it before adding.
         */
        private Builder(SdlDisplayFields display) {
            mLine1 = display.getTextLine1();
            mLine2 = display.getTextLine2();
            mLine3 = display.getTextLine3();
            mLine4 = display.getTextLine4();
            mMediaTrack = display.getMediaTrack();
            mFileId = display.getGraphicFileId();
            mButtons = display.getSoftButtons();
            mPlaceholderFileId = display.getPlaceholderFileId();
            mFallbackFileId = display.getFallbackFileId();
            mImageDownloadUrl = display.getImageDownloadUrl();
        }
    }
}
