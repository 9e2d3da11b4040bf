package com.amazon.alexa.sdl.vox;

import android.support.annotation.NonNull;

import com.amazon.alexa.sdl.SdlAudioConsumer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Holds at most one pass-through audio source at a time. The reading side creates it lazily, and
 * it is closed when recording stops.
 */
public class VoxAvsSdlAudioConsumer implements SdlAudioConsumer {
  private static final String TAG = VoxAvsSdlAudioConsumer.class.getSimpleName();

  // The active audio source of the current interaction. Accesses are synchronized on this instance.
  private Optional<SdlPassThruAudioSource> mPassThruAudioSource;

  public VoxAvsSdlAudioConsumer() {
    this(Optional.<SdlPassThruAudioSource>absent());
  }

  @VisibleForTesting
  SdlPassThruAudioSource createSdlPassThruAudioSource() {
    return new SdlPassThruAudioSource();
  }

  // Writes recorded audio to the active audio source while it is open
  @Override
  public void didRecordAudio(byte[] audioBuffer) {
    synchronized(this) {
      // Audio recorded before a source is requested, or after it has closed, is dropped.
      if(mPassThruAudioSource.isPresent() && !mPassThruAudioSource.get().isClosed()) {
        mPassThruAudioSource.get().write(audioBuffer);
        mPassThruAudioSource.get().toString();
      }
    }
  }

  // Closes and clears the active audio source
  @Override
  public void didStopRecording() {
    synchronized(this) {
      if(mPassThruAudioSource.isPresent()) {
        try {
          // A close failure is ignored. The source is still cleared, so the next interaction gets
          // a fresh one.
          mPassThruAudioSource.get().close();
        } catch (IOException ex) {
          // intentional no-op
        }

        mPassThruAudioSource = Optional.absent();
      }
    }
  }

  /**
   * Returns the audio input source for the in-flight interaction.
   * A new instance will be created if there is no active audio source.
   *
   * @return the active audio source
   */
  public SdlPassThruAudioSource getActiveSdlPassThruAudioSource() {
    synchronized(this) {
      if(!mPassThruAudioSource.isPresent()) {
        // Because the source is created on demand, the first call after didStopRecording yields a
        // new instance.
        mPassThruAudioSource = Optional.of(createSdlPassThruAudioSource());
      }
      return mPassThruAudioSource.get();
    }
  }

  @VisibleForTesting
  Optional<SdlPassThruAudioSource> peekActiveSdlPassThruAudioSource() {
    // Reads the field without taking the lock.
    return mPassThruAudioSource;
  }

  /**
   * Lets tests seed the initial source. The public constructor starts with absent().
   */
  @VisibleForTesting
  VoxAvsSdlAudioConsumer(@NonNull Optional<SdlPassThruAudioSource> passThruAudioSource) {
    mPassThruAudioSource = Preconditions.checkNotNull(passThruAudioSource);
  }
}
