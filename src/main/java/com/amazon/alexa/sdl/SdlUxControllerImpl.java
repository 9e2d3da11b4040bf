/*
 * Sets up the head unit each time the app comes to the foreground. It lists the files already on
 * the head unit, uploads each missing required image one after another, then adds the launch voice
 * command, primes audio with a short silent clip, sets the menu icon, and finally builds and loads
 * a scene controller. Focus-state notifications from the lifecycle controller, subscribed in the
 * constructor, start this chain and tear it down again. The flags mHasSetup and
 * mHasAddedVoiceCommand stop the chain from running twice per foreground session and stop the
 * voice command being re-added while the app stays launched. The last HMI level received is stored
 * so that a scene created later starts with it.
 */
package com.amazon.alexa.sdl;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.amazon.alexa.sdl.common.Observable;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.data.SdlAppAssets;
import com.amazon.alexa.sdl.data.SdlFileId;
import com.amazon.alexa.sdl.scene.SdlSceneController;
import com.amazon.alexa.sdl.scene.SdlSceneControllerFactory;
import com.amazon.alexa.sdl.utils.MediaPlayerProvider;
import com.amazon.alexa.sdl.utils.Utilities;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.lexus.lexusalexa.R;
import com.smartdevicelink.proxy.rpc.ListFilesResponse;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SdlUxControllerImpl implements SdlUxController {
  private static final String TAG = SdlUxControllerImpl.class.getSimpleName();

  private static final int FIRST_INDEX = 0;

  private final SdlRequestClient mSdlRequestClient;
  private final RegistrationDataCache mRegistrationDataCache;
  private final SdlLifecycleController mLifecycleController;
  private final SdlAppAssets mSdlAppAssets;
  private final SdlSceneControllerFactory mSceneControllerFactory;
  private final Context mContext;
  private final MediaPlayerProvider mMediaPlayerProvider;
  private final SdlImageFactory mSdlImageFactory;

  /**
   * Absent until loadScene finds cached registration data, and cleared again by reset.
   */
  private Optional<SdlSceneController> mSceneController;
  private boolean mHasSetup;
  private boolean mHasAddedVoiceCommand;
  /**
   * Absent until setHmiLevel is first called. It is kept across resets so the next scene gets the
   * latest level.
   */
  private Optional<HMILevel> mHmiLevel;
  private final Observable.OnObserved<SdlLifecycleController.FocusState> mOnObservedFocusStateLogic;

  public SdlUxControllerImpl(SdlRequestClient sdlRequestClient,
                             RegistrationDataCache registrationDataCache,
                             SdlLifecycleController lifecycleController,
                             SdlAppAssets sdlAppAssets,
                             SdlSceneControllerFactory sdlSceneControllerFactory,
                             Context context,
                             MediaPlayerProvider mediaPlayerProvider,
                             SdlImageFactory sdlImageFactory) {
    mSdlRequestClient = Preconditions.checkNotNull(sdlRequestClient);
    mRegistrationDataCache = Preconditions.checkNotNull(registrationDataCache);
    mLifecycleController = Preconditions.checkNotNull(lifecycleController);
    mSdlAppAssets = Preconditions.checkNotNull(sdlAppAssets);
    mSceneControllerFactory = Preconditions.checkNotNull(sdlSceneControllerFactory);
    mContext = Preconditions.checkNotNull(context);
    mMediaPlayerProvider = Preconditions.checkNotNull(mediaPlayerProvider);
    mSdlImageFactory = Preconditions.checkNotNull(sdlImageFactory);

    mSceneController = Optional.absent();
    mHasSetup = false;
    mHasAddedVoiceCommand = false;
    mHmiLevel = Optional.absent();

    // Focus notifications can arrive as soon as construction finishes. The listener is kept in a
    // field so tests can reach it through peekAtOnObserveFocusStateLogic.
    mOnObservedFocusStateLogic = createOnObservedFocusStateLogic();
    mLifecycleController.getFocusStateObservable().subscribe(this, mOnObservedFocusStateLogic);
  }

  /**
   * Adds the launch phrases only once per launch. Whether adding succeeds or fails, the chain goes
   * on to priming audio and setting the menu icon, but only success sets the flag, so a failed add
   * is tried again on the next foreground setup.
   */
  private void addVoiceCommands() {
    if(!mHasAddedVoiceCommand) {
      List<String> launchPhrases = Utilities.stringArrayResourceToList(
          mContext, mSdlAppAssets.getLaunchPhrasesResourceId());
      ListenableFuture<Void> voiceCommandFuture = mSdlRequestClient.addVoiceCommand(
          SdlNotificationId.ASK_ALEXA_COMMAND, launchPhrases);

      Futures.addCallback(voiceCommandFuture, new FutureCallback<Void>() {
        @Override
        public void onFailure(Throwable t) {
          primingAudioPlayback();     // try to prime anyway
          setupMenuIcon();
        }

        @Override
        public void onSuccess(@Nullable Void result) {
          mHasAddedVoiceCommand = true;
          primingAudioPlayback();
          setupMenuIcon();
        }
      });
    } else {
      primingAudioPlayback();
      setupMenuIcon();
    }
  }

  private Observable.OnObserved<SdlLifecycleController.FocusState> createOnObservedFocusStateLogic() {
    return new Observable.OnObserved<SdlLifecycleController.FocusState>() {
      @Override
      public void notifyOf(SdlLifecycleController.FocusState focusState) {
        switch (focusState) {
          case IN_BACKGROUND:
            break;

          // When the app is no longer launched, the voice-command flag is also cleared so the
          // phrases are added again next time. It then falls through to the same reset as a user
          // exit.
          case NOT_LAUNCHED:
            mHasAddedVoiceCommand = false;
            // fall through
          case USER_EXITED:
            reset();
            break;

          case IN_FOREGROUND:
            onEnterForeground();
            break;

          default:
            break;
        }
      }
    };
  }

  /**
   * Builds a scene only if none exists and registration data is cached. Without cached data the
   * chain ends with no scene, and nothing retries until a reset and a new foreground entry.
   */
  private void loadScene() {
    if (!mSceneController.isPresent()) {
      Optional<RegistrationData> data = mRegistrationDataCache.getRegistrationData();
      if (data.isPresent()) {
        mSceneController = Optional.of(mSceneControllerFactory.make(data.get()));
        // The stored level is pushed before load so the new scene starts with the latest HMI
        // level, even if setHmiLevel was called before the scene existed.
        mSceneController.get().setHmiLevel(mHmiLevel);
        mSceneController.get().load();
      }
    }
  }

  private void onEnterForeground() {
    // Repeated IN_FOREGROUND notifications would otherwise start a second upload chain. Only reset
    // clears this flag.
    if (!mHasSetup) {
      mHasSetup = true;
      //Add voice commands after images are loaded
      Futures.addCallback(mSdlRequestClient.listFiles(), new FutureCallback<ListFilesResponse>() {
        @Override
        public void onSuccess(@Nullable ListFilesResponse result) {
          Set<String> existingFiles;
          List<String> filenames = result.getFilenames();
          // A response with no file list is treated like an empty head unit, so every required
          // image gets uploaded.
          if (filenames == null) {
            existingFiles = Collections.emptySet();
          } else {
            existingFiles = ImmutableSet.copyOf(filenames);
          }
          // Starts the upload chain at index 0. With three required images it uploads indices 0, 1
          // and 2 in turn, and the step after index 2 adds the voice commands.
          uploadRequiredImages(FIRST_INDEX, mSdlAppAssets.getRequiredImages().size(), existingFiles);
        }

        @Override
        public void onFailure(Throwable t) {
          // go forward and behave as if no files exist
          uploadRequiredImages(FIRST_INDEX, mSdlAppAssets.getRequiredImages().size(), Collections.<String>emptySet());
        }
      });
    }
  }

  /**
   * Resets and drops the current scene and clears mHasSetup, so the next IN_FOREGROUND repeats the
   * full setup. The voice-command flag is left as it is here.
   */
  private void reset() {
    if (mSceneController.isPresent()) {
      mSceneController.get().reset();
      mSceneController = Optional.absent();
    }

    mHasSetup = false;
  }

  private void setupMenuIcon() {
    // For build variants that pass this check, the menu icon request is skipped and the scene
    // loads straight away.
    if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {
      loadScene();
      return;
    }
    ListenableFuture<Void> menuIconFuture = mSdlRequestClient.setMenuIcon(SdlFileId.MENU_ICON_NAME.getIdentifier());
    Futures.addCallback(menuIconFuture, new FutureCallback<Void>() {
      @Override
      public void onFailure(Throwable t) {
        // go forward anyway
        loadScene();
      }

      @Override
      public void onSuccess(@Nullable Void result) {
        loadScene();
      }
    });
  }

  /**
   * Runs the chained task at once when the identifier is already in the head unit's file set.
   * Otherwise it uploads the image as persistent and runs the task only after a successful upload.
   */
  private void uploadImage(final SdlFileId imageId, int imageResourceId, Set<String> imageStore, final Runnable chainedTaskOnSuccess) {
    if (imageStore.contains(imageId.getIdentifier())) {
      // already on the head unit, skip the upload
      chainedTaskOnSuccess.run();
      return;
    }

    FutureCallback<Void> uploadCallback = new FutureCallback<Void>() {
      // On a failed upload the chain stops here: the next image, the voice commands and the scene
      // are never reached. The connection is closed instead, and any exception from closing is
      // ignored.
      @Override
      public void onFailure(Throwable t) {
        try {
          mSdlRequestClient.closeConnection();
        } catch (SdlConnectionException ex) {
          // nothing more to do
        }
      }

      @Override
      public void onSuccess(@Nullable Void result) {
        chainedTaskOnSuccess.run();
      }
    };

    SdlImage sdlImage = mSdlImageFactory.create(imageId, imageResourceId, mContext.getResources(), SdlImage.Persistent.PERSISTENT);
    ListenableFuture<Void> future = mSdlRequestClient.uploadImage(sdlImage);
    Futures.addCallback(future, uploadCallback);
  }

  /**
   * Uploads the image at index, then from its success callback either moves on to index + 1 or, at
   * the last index (totalImages - 1), hands over to addVoiceCommands. Images therefore go up
   * strictly one at a time.
   */
  private void uploadRequiredImages(final int index, final int totalImages, final Set<String> imageStore) {
    SdlAppAssets.HeadUnitSystemImage image = mSdlAppAssets.getRequiredImages().get(index);
    int resId = image.resourceId();
    final SdlFileId imageId = image.sdlFileId();
    uploadImage(imageId, resId, imageStore, new Runnable() {
      @Override
      public void run() {
        // Once the app icon image is on the head unit, it is also set as the app icon before the
        // chain moves on.
        if(SdlFileId.APP_ICON_NAME == imageId) {
          mSdlRequestClient.setAppIcon(imageId.getIdentifier());
        }

        if (index == totalImages - 1) {
          addVoiceCommands();
        } else {
          uploadRequiredImages(index + 1, totalImages, imageStore);
        }
      }
    });
  }

  @Override
  public Optional<SdlSceneController> getSceneController() {
    return mSceneController;
  }

  @VisibleForTesting
  boolean peekAtHasSetup() {
    return mHasSetup;
  }

  @VisibleForTesting
  Observable.OnObserved<SdlLifecycleController.FocusState> peekAtOnObserveFocusStateLogic() {
    return mOnObservedFocusStateLogic;
  }

  /**
   * Plays a short silent clip to start audio output once. The player stops and releases itself on
   * completion, and nothing happens if the provider returns null.
   */
  @VisibleForTesting
  void primingAudioPlayback() {
    final MediaPlayer mediaPlayer = mMediaPlayerProvider.createMediaPlayer(mContext, R.raw.silence_500ms);
    if (mediaPlayer != null) {
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          mediaPlayer.stop();
          mediaPlayer.release();
        }
      });
      mediaPlayer.start();
    }
  }

  @Override
  public void setHmiLevel(HMILevel hmiLevel) {
    // Stored even when no scene exists yet, so loadScene can apply it later.
    mHmiLevel = Optional.of(hmiLevel);
    if (mSceneController.isPresent()) {
      mSceneController.get().setHmiLevel(mHmiLevel);
    }
  }
}
