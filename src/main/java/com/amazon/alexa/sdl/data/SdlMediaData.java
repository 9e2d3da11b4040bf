package com.amazon.alexa.sdl.data;

import android.support.annotation.NonNull;

import com.amazon.alexa.sdl.media.MediaPlaybackControlNames;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * Information about a media item that can be displayed on SDL device. You can use {@link Builder} to
 * build that data object.
 */
public final class SdlMediaData {
  public static Builder builder() {
    return new Builder();
  }

  public Optional<Long> getDurationInMs() {
    return mDurationInMs;
  }

  public Optional<String> getMediaAlbum() {
    return mAlbum;
  }

  public Optional<String> getMediaArtist() {
    return mArtist;
  }

  public Optional<String> getMediaHeader() {
    return mHeader;
  }

  public Optional<URL> getMediaImageUrl() {

    return mImageUrl;
  }

  public Optional<String> getMediaProvider() {
    return mProvider;
  }

  public Optional<String> getMediaTitle() {
    return mTitle;
  }

  public List<MediaPlaybackControlNames> getPlaybackControls() {
    return mPlaybackControls;
  }

  /**
   * Every field except the control list is an Optional; a setter that was never called leaves that
   * field absent.
   */
  private final Optional<Long> mDurationInMs;
  private final Optional<String> mAlbum;
  private final Optional<String> mArtist;
  private final Optional<String> mHeader;
  private final Optional<URL> mImageUrl;
  private final Optional<String> mProvider;
  private final Optional<String> mTitle;
  private final List<MediaPlaybackControlNames> mPlaybackControls;

  /**
   * Use {@link #builder()} to obtain this clazz.
   */
  private SdlMediaData(Builder builder) {
    this.mTitle = builder.mTitle;
    this.mArtist = builder.mArtist;
    this.mAlbum = builder.mAlbum;
    this.mProvider = builder.mProvider;
    this.mHeader = builder.mHeader;
    this.mImageUrl = builder.mImageUrl;
    this.mDurationInMs = builder.mDurationInMs;
    // Copies the builder's list at build time, so later edits to the caller's list never reach
    // this object. ImmutableList.copyOf throws NullPointerException if the list holds a null
    // element.
    this.mPlaybackControls = ImmutableList.copyOf(builder.mPlaybackControls);
  }

  public static final class Builder {

    private Optional<String> mTitle = Optional.absent();
    private Optional<String> mArtist = Optional.absent();
    private Optional<String> mAlbum = Optional.absent();
    private Optional<String> mProvider = Optional.absent();
    private Optional<String> mHeader = Optional.absent();
    private Optional<URL> mImageUrl = Optional.absent();
    private Optional<Long> mDurationInMs = Optional.absent();
    /**
     * Defaults to an empty list, so an object built without controls returns an empty list, not
     * null.
     */
    private List<MediaPlaybackControlNames> mPlaybackControls = Collections.emptyList();

    /**
     * Sets the album field for subsequent building.
     *
     * @param album The album to set.
     */
    public Builder album(@NonNull String album) {
      Preconditions.checkNotNull(album);
      this.mAlbum = Optional.of(album);
      return this;
    }

    /**
     * Sets the artist field for subsequent building.
     *
     * @param artist The artist to set.
     */
    public Builder artist(@NonNull String artist) {
      Preconditions.checkNotNull(artist);
      this.mArtist = Optional.of(artist);
      return this;
    }

    /**
     * Builds a new {@link SdlMediaData} with the given data.
     *
     * @return The newly created SdlMediaData
     */
    public SdlMediaData build() {
      // The builder can be reused; each call takes the current values, and later setter calls do
      // not change objects already built.
      return new SdlMediaData(this);
    }

    /**
     * Sets the duration field for subsequent building.
     *
     * @param durationInMs The duration to set.
     */
    public Builder durationInMs(long durationInMs) {
      // Zero is accepted. A negative value throws IllegalArgumentException and keeps the previous
      // duration.
      Preconditions.checkArgument(durationInMs >= 0, "DurationInMs cannot be negative.");
      this.mDurationInMs = Optional.of(durationInMs);
      return this;
    }

    /**
     * Sets the header field for subsequent building.
     *
     * @param header The header to set.
     */
    public Builder header(@NonNull String header) {
      Preconditions.checkNotNull(header);
      this.mHeader = Optional.of(header);
      return this;
    }

    /**
     * Sets the imageUrl field for subsequent building.
     *
     * @param imageUrl The imageUrl to set.
     */
    public Builder imageUrl(@NonNull URL imageUrl) {
      // There is no explicit check here, but Optional.of still throws NullPointerException on
      // null.
      this.mImageUrl = Optional.of(imageUrl);
      return this;
    }

    /**
     * Sets the playbackControls field for subsequent building.
     *
     * @param playbackControls The playbackControls to set.
     */
    public Builder playbackControls(List<MediaPlaybackControlNames> playbackControls) {
      Preconditions.checkNotNull(playbackControls);
      // Stored by reference and copied only in build(), so edits to the list made before build()
      // are included.
      this.mPlaybackControls = playbackControls;
      return this;
    }

    /**
     * Sets the provider field for subsequent building.
     *
     * @param provider The provider to set.
     */
    public Builder provider(@NonNull String provider) {
      Preconditions.checkNotNull(provider);
      this.mProvider = Optional.of(provider);
      return this;
    }

    /**
     * Sets the title field for subsequent building.
     *
     * @param title The title to set.
     */
    public Builder title(@NonNull String title) {
      Preconditions.checkNotNull(title);
      this.mTitle = Optional.of(title);
      return this;
    }

    private Builder() {
    }

  }

}
