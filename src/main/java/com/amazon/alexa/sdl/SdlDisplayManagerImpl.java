/*
 * Keeps one immutable SdlDisplayComponents snapshot of what the head unit should show: layout,
 * text fields, graphic, soft buttons, hard-button subscriptions and menu commands. Changes reach
 * the head unit through SdlRequestClient. A layout request stores its promise in
 * mUpdateLayoutPromise, and later field, menu, button and message requests are chained onto that
 * promise so they are sent only once the layout succeeds. An image URL in the fields goes through
 * the LRU cache, a file-presence check, a fetch and an upload; each path ends by writing a file id
 * into the fields and calling refreshUI. Focus-state notifications reset or trim the snapshot, and
 * a move to the foreground triggers a refresh.
 */
package com.amazon.alexa.sdl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amazon.alexa.sdl.common.Observable;
import com.amazon.alexa.sdl.common.build.BuildType;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.data.SdlActiveImage;
import com.amazon.alexa.sdl.data.SdlDisplayComponents;
import com.amazon.alexa.sdl.data.SdlDisplayFields;
import com.amazon.alexa.sdl.data.SdlFileId;
import com.amazon.alexa.sdl.data.SdlLayout;
import com.amazon.alexa.sdl.data.SdlSoftButtonType;
import com.amazon.alexa.sdl.media.MediaPlaybackControlNames;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class manages what is displayed on the HMI while giving an app-centric public interface.
 */
public class SdlDisplayManagerImpl implements SdlDisplayManager {
    private static final String TAG = SdlDisplayManagerImpl.class.getSimpleName();

    /**
     * Used for getting buttons to send to the HMI.
     */
    private static final Map<MediaPlaybackControlNames, SdlHardButton> PLAYBACK_CONTROL_TO_HARD_BUTTON_MAP =
            ImmutableMap.<MediaPlaybackControlNames, SdlHardButton>builder()
                    .put(MediaPlaybackControlNames.PREVIOUS, SdlHardButton.SEEK_LEFT)
                    .put(MediaPlaybackControlNames.PLAY_PAUSE, SdlHardButton.PLAY_PAUSE)
                    .put(MediaPlaybackControlNames.NEXT, SdlHardButton.SEEK_RIGHT)
                    .build();

    /**
     * Looks images up by URL; a local hit supplies the file id to show, and a miss leads to
     * fetchImage.
     */
    private final SdlImageLruCache mImageCache;
    /**
     * Source of focus-state notifications; the constructor subscribes to it once.
     */
    private final SdlLifecycleController mLifecycleController;
    /**
     * Kept in a field so the same observer instance stays registered with the lifecycle
     * controller's observable.
     */
    private final Observable.OnObserved<SdlLifecycleController.FocusState> mOnFocusStateChangeLogic;
    /**
     * Sends every head-unit request; most of its calls here are deferred until
     * mUpdateLayoutPromise completes.
     */
    private final SdlRequestClient mRequestClient;
    /**
     * Snapshot of the intended screen state. Code here replaces it with a rebuilt copy instead of
     * changing it in place. Future callbacks read and write it without locking.
     */
    private SdlDisplayComponents mCurrentDisplayComponents;
    /**
     * The layout last sent to the head unit, cleared when the head unit fails it. It is kept apart
     * from the layout in mCurrentDisplayComponents, which focus changes can clear. refreshUI
     * resends only when the layout to show differs from this one.
     */
    private SdlLayout mLastLayout;
    /**
     * Completion of the most recent layout request. Each deferred request attaches to whichever
     * promise is stored when it is called, so it waits for the layout that was current at that
     * moment.
     */
    private ListenableFuture<Void> mUpdateLayoutPromise;
    /**
     * URLs whose presence check, fetch or upload is still running. shouldUploadImage rejects a URL
     * in this set, so the same image is not processed twice at once. Each completion path in
     * handleImageUpload and its callbacks removes the URL again.
     */
    private Set<URL> mPendingUploads;

    // member variable for tracking HMI state
    private boolean mHasRetriedRefreshUI;

    /**
     * Written by buildGraphicFileIdFromImageUrl and read by shouldUploadImage. It is false when no
     * URL was given or when a cached id could be used. It is true when the URL changed or the
     * image is not cached.
     */
    private boolean mShouldUploadImage;

    /**
     * checkNotNull throws NullPointerException on a null argument before any state is built, so a
     * half-built manager is never subscribed.
     */
    public SdlDisplayManagerImpl(
            @NonNull SdlRequestClient requestClient,
            @NonNull SdlLifecycleController lifecycleController,
            @NonNull SdlImageLruCache imageLruCache) {
        mRequestClient = Preconditions.checkNotNull(requestClient);
        mLifecycleController = Preconditions.checkNotNull(lifecycleController);
        mCurrentDisplayComponents = SdlDisplayComponents.builder().build();
        mOnFocusStateChangeLogic = createOnFocusStateChangeLogic();
        // The promise is completed with null right away, so callbacks added before the first
        // updateLayout call run immediately instead of waiting.
        mUpdateLayoutPromise = SettableFuture.create();
        ((SettableFuture) mUpdateLayoutPromise).set(null);
        mImageCache = Preconditions.checkNotNull(imageLruCache);
        mPendingUploads = new HashSet<>();
        // From here on the focus observer can call back into this instance; fields it touches are
        // assigned above.
        mLifecycleController.getFocusStateObservable().subscribe(this, mOnFocusStateChangeLogic);

        // initialize HMI state tracking.
        mHasRetriedRefreshUI = false;
        mShouldUploadImage = true;
    }

    /**
     * Waits for the image download. On success it passes the image to uploadImage and chains
     * addCallbackOnImageUploading with the same URL and ids, so the id enters the fields only
     * after the upload settles. On failure it shows fallbackFileId instead.
     */
    private void addCallbackOnImageFetching(
            ListenableFuture<SdlImage> promiseForImageFetching,
            final URL imageDownloadUrl,
            final SdlFileId imageFileId,
            final SdlFileId fallbackFileId) {
        Futures.addCallback(
                promiseForImageFetching,
                addCallbackWhenPromisesFulfilled(
                        new Function<SdlImage, Void>() {
                            @Nullable
                            @Override
                            public Void apply(@Nullable SdlImage sdlImage) {
                                // sdlImage is the fetched image, whose id is the one
                                // handleImageUpload passed in: the cached id or a new temp id.
                                ListenableFuture<Void> promiseForImageUpload =
                                        mRequestClient.uploadImage(sdlImage);
                                addCallbackOnImageUploading(
                                        promiseForImageUpload,
                                        imageDownloadUrl,
                                        imageFileId,
                                        fallbackFileId);
                                return null;
                            }
                        },
                        new Function<Throwable, Void>() {
                            @Nullable
                            @Override
                            public Void apply(@Nullable Throwable input) {
                                String errorMsg =
                                        "Unable to download image with this image id " + imageFileId;

                                // Removing the URL here lets a later handleImageUpload try the
                                // same image again.
                                mPendingUploads.remove(imageDownloadUrl);

                                Optional<SdlDisplayFields> currentFieldsOpt =
                                        mCurrentDisplayComponents.displayFields();
                                // The fields may have been cleared by a USER_EXITED notification
                                // while the download ran.
                                if (currentFieldsOpt.isPresent()) {
                                    mCurrentDisplayComponents =
                                            rebuildComponentsWithFields(
                                                    mCurrentDisplayComponents,
                                                    rebuildFieldsWithFileId(
                                                            currentFieldsOpt.get(), fallbackFileId));
                                } else {
                                    // With no current fields, new fields are created that hold
                                    // only the fallback graphic, so refreshUI still has something
                                    // to send.
                                    mCurrentDisplayComponents =
                                            rebuildComponentsWithFields(
                                                    mCurrentDisplayComponents,
                                                    SdlDisplayFields.builder()
                                                            .systemGraphicFileId(fallbackFileId)
                                                            .build());
                                }
                                // Sends the stored layout if needed and then the full fields with
                                // the fallback graphic.
                                refreshUI();
                                return null;
                            }
                        }));
    }

    /**
     * Final step of the fetch-and-upload chain: success writes imageFileId into the current
     * fields, and failure writes fallbackFileId. Both paths release the URL and refresh the
     * screen.
     */
    private void addCallbackOnImageUploading(
            ListenableFuture<Void> promiseForImageUpload,
            final URL imageDownloadUrl,
            final SdlFileId imageFileId,
            final SdlFileId fallbackFileId) {
        Futures.addCallback(
                promiseForImageUpload,
                addCallbackWhenPromisesFulfilled(
                        new Function<Void, Void>() {
                            @Nullable
                            @Override
                            public Void apply(@Nullable Void input) {
                                mPendingUploads.remove(imageDownloadUrl);
                                // Fields cleared in the meantime give fields holding only the
                                // uploaded graphic.
                                SdlDisplayFields currentFields = currentFieldsOrEmpty();

                                // Rebuilds from the fields as they are now, so text changes made
                                // during the upload are kept.
                                mCurrentDisplayComponents =
                                        rebuildComponentsWithFields(
                                                mCurrentDisplayComponents,
                                                rebuildFieldsWithFileId(currentFields, imageFileId));
                                refreshUI();
                                return null;
                            }
                        },
                        new Function<Throwable, Void>() {
                            @Nullable
                            @Override
                            public Void apply(@Nullable Throwable input) {
                                String errorMsg =
                                        "Unable to upload image with this image id "
                                                + imageFileId
                                                + " to HMI. Using placeholder "
                                                + fallbackFileId;
                                // Released before the rebuild, so a refreshUI-triggered update can
                                // start a new attempt for this URL.
                                mPendingUploads.remove(imageDownloadUrl);
                                SdlDisplayFields currentFields = currentFieldsOrEmpty();

                                mCurrentDisplayComponents =
                                        rebuildComponentsWithFields(
                                                mCurrentDisplayComponents,
                                                rebuildFieldsWithFileId(currentFields, fallbackFileId));
                                refreshUI();
                                return null;
                            }
                        }));
    }

    /**
     * Adapts a pair of Guava Functions into one FutureCallback; the Void results of the Functions
     * are discarded.
     */
    private <T> FutureCallback<T> addCallbackWhenPromisesFulfilled(
            final Function<T, Void> onSuccessFunction, final Function<Throwable, Void> onFailureFunction) {
        return new FutureCallback<T>() {
            @Override
            public void onSuccess(@Nullable T result) {
                onSuccessFunction.apply(result);
            }

            @Override
            public void onFailure(Throwable input) {
                onFailureFunction.apply(input);
            }
        };
    }

    /**
     * Returns false when there are no old fields or no old buttons, so the new buttons are then
     * included in the delta.
     */
    private boolean areSoftButtonsSameAsOldFields(
            List<SdlSoftButtonType> newButtons, Optional<SdlDisplayFields> oldFields) {
        return oldFields.isPresent()
                && oldFields.get().getSoftButtons().isPresent()
                && newButtons.equals(oldFields.get().getSoftButtons().get());
    }

    /**
     * Fills the graphic part of a delta from an image URL and sets mShouldUploadImage for the
     * later handleImageUpload. Example: URL U equals the old URL and the cache holds id S. The
     * flag becomes false, and S is added only if it differs from the old graphic id. If U differs
     * from the old URL, the flag becomes true and no id is added.
     */
    private void buildGraphicFileIdFromImageUrl(
            SdlDisplayFields.Builder finalFieldsBuilder,
            Optional<URL> imageUrl,
            Optional<SdlDisplayFields> oldFields,
            boolean shouldUploadSystemGraphic) {
        // No URL means no image to upload, so the flag is cleared and the builder is left
        // untouched.
        if (!imageUrl.isPresent()) {
            mShouldUploadImage = false;
            return;
        }
        finalFieldsBuilder.imageDownloadUrl(imageUrl.get());
        // displayAlbumArtwork passes false and skips the URL comparison, going straight to the
        // cache.
        if (shouldUploadSystemGraphic) {
            // A changed URL means the image has to be uploaded
            if (!isUrlSameAsOldFieldImageUrl(imageUrl.get(), oldFields)) {
                mShouldUploadImage = true;
                return;
            }
        }
        Optional<SdlImage> existingImage = mImageCache.getFromLocalCache(imageUrl.get());
        if (existingImage.isPresent()) {
            mShouldUploadImage = false;
            SdlFileId imageFileId = existingImage.get().getImageId();
            if (!isGraphicFileIdSameAsOldFields(imageFileId, oldFields)) {
                // System file ids and temporary ids go into separate builder slots.
                if (imageFileId.isIdForSystemFile()) {
                    finalFieldsBuilder.systemGraphicFileId(imageFileId);
                } else {
                    finalFieldsBuilder.tempFileId(imageFileId);
                }
            }
        } else {
            // A cache miss needs a download, so handleImageUpload will start the fetch path.
            mShouldUploadImage = true;
        }
    }

    /**
     * Builds the observer for focus-state changes; it only rewrites the snapshot or calls
     * refreshUI and sends nothing directly.
     */
    private Observable.OnObserved<SdlLifecycleController.FocusState> createOnFocusStateChangeLogic() {
        return new Observable.OnObserved<SdlLifecycleController.FocusState>() {
            @Override
            public void notifyOf(SdlLifecycleController.FocusState newState) {
                switch (newState) {
                    // Resets everything, including hard buttons and menu commands, so later diffs
                    // start from empty sets.
                    case NOT_LAUNCHED:
                        // start over with empty display components
                        mCurrentDisplayComponents = SdlDisplayComponents.builder().build();
                        break;
                    // Hard buttons and menu commands are kept, so later setSubscribed and
                    // setMenuCommands diffs stay relative to what was sent.
                    case USER_EXITED:
                        // drop the display fields and layout, keep the rest
                        mCurrentDisplayComponents =
                                SdlDisplayComponents.builder(mCurrentDisplayComponents)
                                        .clearDisplayFields()
                                        .clearLayout()
                                        .build();
                        break;
                    // Resends the stored layout if it differs from mLastLayout, then sends the
                    // stored fields in full.
                    case IN_FOREGROUND:
                        refreshUI();
                        break;
                    case IN_BACKGROUND:
                        // do nothing on this state.
                        break;
                    default:
                        String errorMsg = "Unknown FocusState: " + newState;
                }
            }
        };
    }

    /**
     * The current display fields, or empty fields when they were cleared.
     */
    private SdlDisplayFields currentFieldsOrEmpty() {
        return mCurrentDisplayComponents.displayFields().or(SdlDisplayFields.builder().build());
    }

    /**
     * handleImageUpload calls this with MEDIA_PLACEHOLDER_GRAPHIC; example: an absent fallback
     * gives that placeholder, and a present one gives itself.
     */
    private SdlFileId getFileIdOrUseDefault(Optional<SdlFileId> fallbackImageFileId, SdlFileId defaultFileId) {
        if (fallbackImageFileId.isPresent()) {
            return fallbackImageFileId.get();
        }
        return defaultFileId;
    }

    /**
     * Builds the delta sent by updateDisplay. Text lines and media track are copied whenever
     * present, even if unchanged. Soft buttons and graphic ids are left out when they equal the
     * old fields. Placeholder and fallback ids are never copied.
     */
    private SdlDisplayFields getFinalFields(
            SdlDisplayFields newFields, Optional<SdlDisplayFields> oldFields) {
        SdlDisplayFields.Builder builder = SdlDisplayFields.builder();
        if (newFields.getTextLine1().isPresent()) {
            builder.textLine1(newFields.getTextLine1().get());
        }
        if (newFields.getTextLine2().isPresent()) {
            builder.textLine2(newFields.getTextLine2().get());
        }
        if (newFields.getTextLine3().isPresent()) {
            builder.textLine3(newFields.getTextLine3().get());
        }
        if (newFields.getTextLine4().isPresent()) {
            builder.textLine4(newFields.getTextLine4().get());
        }
        if (newFields.getMediaTrack().isPresent()) {
            builder.mediaTrack(newFields.getMediaTrack().get());
        }
        if (newFields.getSoftButtons().isPresent()) {
            if (!areSoftButtonsSameAsOldFields(newFields.getSoftButtons().get(), oldFields)) {
                builder.buttons(newFields.getSoftButtons().get());
            }
        }
        // Passing true means a changed URL asks for an upload instead of reusing a cached id. The
        // call also sets mShouldUploadImage, which handleImageUpload reads later in updateDisplay.
        buildGraphicFileIdFromImageUrl(builder, newFields.getImageDownloadUrl(), oldFields, true);

        // An explicit graphic id is checked against the old fields by itself, whatever the URL
        // step chose.
        if (newFields.getGraphicFileId().isPresent()) {
            if (!isGraphicFileIdSameAsOldFields(newFields.getGraphicFileId().get(), oldFields)) {
                SdlFileId imageFileId = newFields.getGraphicFileId().get();
                if (imageFileId.isIdForSystemFile()) {
                    builder.systemGraphicFileId(imageFileId);
                } else {
                    builder.tempFileId(imageFileId);
                }
            }
        }
        return builder.build();
    }

    /**
     * Starts the image pipeline for the URL in the current fields. On a cache hit it asks the head
     * unit whether the file is present. It then either shows the file, fetches it again, or falls
     * back. On a cache miss it fetches under a new temp id. Every branch ends in a callback that
     * rebuilds the fields and calls refreshUI.
     */
    private void handleImageUpload() {
        Optional<SdlDisplayFields> currentFieldsOpt = mCurrentDisplayComponents.displayFields();
        if (!shouldUploadImage(currentFieldsOpt)) {
            return;
        }

        // Safe to unwrap here because shouldUploadImage returned true only with fields and a URL
        // present.
        SdlDisplayFields fields = currentFieldsOpt.get();

        final URL imageUrl = fields.getImageDownloadUrl().get();
        final Optional<SdlFileId> fallbackImageFileId = fields.getFallbackFileId();

        // The URL is marked pending before any asynchronous work, so an update arriving in the
        // meantime does not start a second pipeline.
        mPendingUploads.add(imageUrl);
        Optional<SdlImage> existingImage = mImageCache.getFromLocalCache(imageUrl);
        if (existingImage.isPresent()) {
            final SdlFileId existingFileId = existingImage.get().getImageId();

            String debugMsg =
                    "image is in cache, existingFileId "
                            + existingFileId.getIdentifier()
                            + " url: "
                            + imageUrl;

            // Check for the image's presence on the head unit.
            mRequestClient.onFilePresence(
                    existingFileId.getIdentifier(),
                    new SdlRequestClient.FilePresenceBasedTask() {
                        // The cache has the image but the head unit lacks it, so it is fetched
                        // again under the same cached id and uploaded under that id.
                        @Override
                        public void executeIfMissing() {
                            // Spawn a fetching task.
                            String missingMsg =
                                    "image missing from head unit "
                                            + existingFileId.getIdentifier()
                                            + " url: "
                                            + imageUrl;
                            // Pairs the known id with the URL so the fetched image carries the
                            // cached id.
                            SdlActiveImage image = new SdlActiveImage(existingFileId, imageUrl);
                            ListenableFuture<SdlImage> promiseForImageFetching =
                                    mImageCache.fetchImage(image);
                            addCallbackOnImageFetching(
                                    promiseForImageFetching,
                                    imageUrl,
                                    existingFileId,
                                    getFileIdOrUseDefault(
                                            fallbackImageFileId, SdlFileId.MEDIA_PLACEHOLDER_GRAPHIC));
                        }

                        // The file is already on the head unit, so no fetch or upload is needed;
                        // its id is written straight into the fields.
                        @Override
                        public void executeIfPresent() {
                            // Update the display components.
                            String presentMsg =
                                    "image present in head unit "
                                            + existingFileId.getIdentifier()
                                            + " url: "
                                            + imageUrl;
                            // Rebuilds from the current fields, so field changes made while the
                            // presence check ran are kept. Fields cleared in the meantime give
                            // fields holding only the graphic.
                            mCurrentDisplayComponents =
                                    rebuildComponentsWithFields(
                                            mCurrentDisplayComponents,
                                            rebuildFieldsWithFileId(currentFieldsOrEmpty(), existingFileId));
                            refreshUI();
                            // The URL is released only after the refresh is started.
                            mPendingUploads.remove(imageUrl);
                        }

                        // Presence could not be determined, so the fallback or default placeholder
                        // is shown and no fetch is attempted.
                        @Override
                        public void onError(Throwable e) {
                            // Use the fallback file or default placeholder.
                            String errorMsg =
                                    "unable to list files from head unit "
                                            + existingFileId.getIdentifier()
                                            + " url: "
                                            + imageUrl;

                            // Uses the fallback from the fields read when handleImageUpload
                            // started, not from later fields.
                            mCurrentDisplayComponents =
                                    rebuildComponentsWithFields(
                                            mCurrentDisplayComponents,
                                            rebuildFieldsWithFileId(
                                                    currentFieldsOrEmpty(),
                                                    getFileIdOrUseDefault(
                                                            fallbackImageFileId,
                                                            SdlFileId.MEDIA_PLACEHOLDER_GRAPHIC)));
                            refreshUI();
                            mPendingUploads.remove(imageUrl);
                        }
                    });
        } else {
            // Spawn a fetching task.
            final SdlFileId tempFileId = SdlFileId.makeTempFileId();
            String debugMsg =
                    "image not in cache, tempId: " + tempFileId.getIdentifier() + " url: " + imageUrl;
            // Each cache miss gets a new temporary id from makeTempFileId, and the upload callback
            // writes that id into the fields.
            final SdlActiveImage image = new SdlActiveImage(tempFileId, imageUrl);
            ListenableFuture<SdlImage> promiseForImageFetching = mImageCache.fetchImage(image);
            // The fallback is resolved now, so a missing fallback id becomes
            // MEDIA_PLACEHOLDER_GRAPHIC.
            addCallbackOnImageFetching(
                    promiseForImageFetching,
                    imageUrl,
                    tempFileId,
                    getFileIdOrUseDefault(fallbackImageFileId, SdlFileId.MEDIA_PLACEHOLDER_GRAPHIC));
        }
    }

    /**
     * Compares the fields by content. The image counts by URL when either side has one, and
     * graphic ids are compared only when neither has a URL. Example: neither has a URL and both
     * hold id S, which counts as unchanged; one holds URL U and the other none, which counts as
     * changed. Placeholder and fallback ids are not compared.
     */
    private boolean hasNoContentChangeInFields(
            SdlDisplayFields newFields, SdlDisplayFields mergedFields) {
        boolean imageNotChanged;
        if (isAbsent(newFields.getImageDownloadUrl()) && isAbsent(mergedFields.getImageDownloadUrl())) {
            imageNotChanged = newFields.getGraphicFileId().equals(mergedFields.getGraphicFileId());
        } else {
            imageNotChanged =
                    newFields.getImageDownloadUrl().equals(mergedFields.getImageDownloadUrl());
        }
        return newFields.getTextLine1().equals(mergedFields.getTextLine1())
                && newFields.getTextLine2().equals(mergedFields.getTextLine2())
                && newFields.getTextLine3().equals(mergedFields.getTextLine3())
                && newFields.getTextLine4().equals(mergedFields.getTextLine4())
                && newFields.getMediaTrack().equals(mergedFields.getMediaTrack())
                && imageNotChanged
                && newFields.getSoftButtons().equals(mergedFields.getSoftButtons());
    }

    private <T> boolean isAbsent(Optional<T> option) {
        return !option.isPresent();
    }

    /**
     * Returns false when there are no old fields or no old graphic id, so callers then include the
     * id.
     */
    private boolean isGraphicFileIdSameAsOldFields(
            SdlFileId newGraphicFileId, Optional<SdlDisplayFields> oldFields) {
        return oldFields.isPresent()
                && oldFields.get().getGraphicFileId().isPresent()
                && newGraphicFileId.equals(oldFields.get().getGraphicFileId().get());
    }

    /**
     * Returns false without old fields or an old URL, so the URL counts as new.
     */
    private boolean isUrlSameAsOldFieldImageUrl(URL newImageUrl, Optional<SdlDisplayFields> oldFields) {
        return oldFields.isPresent()
                && oldFields.get().getImageDownloadUrl().isPresent()
                && newImageUrl.equals(oldFields.get().getImageDownloadUrl().get());
    }

    /**
     * Names missing from the map are skipped, and repeats collapse in the set. Example:
     * [PLAY_PAUSE, NEXT, PLAY_PAUSE] gives {PLAY_PAUSE, SEEK_RIGHT}.
     */
    private Set<SdlHardButton> mapControlNamesToHardButtons(
            Collection<MediaPlaybackControlNames> controlNames) {
        ImmutableSet.Builder<SdlHardButton> builder = ImmutableSet.builder();
        for (MediaPlaybackControlNames controlName : controlNames) {
            if (PLAYBACK_CONTROL_TO_HARD_BUTTON_MAP.containsKey(controlName)) {
                builder.add(PLAYBACK_CONTROL_TO_HARD_BUTTON_MAP.get(controlName));
            } else {
                String errorMsg = "Unknown MediaPlaybackControlNames: " + controlName;
            }
        }
        return builder.build();
    }

    /**
     * Lays each present field of newFields over the current fields, and absent ones keep their
     * current value, so this merge cannot clear a field. Example: current line1 "A", line2 "B",
     * new line1 "C" gives "C" and "B".
     */
    private SdlDisplayFields mergeDisplayFields(
            Optional<SdlDisplayFields> currentFieldsOpt, SdlDisplayFields newFields) {
        // Without current fields newFields is the base, so the merge returns fields equal to
        // newFields.
        SdlDisplayFields currentFields =
                currentFieldsOpt.isPresent() ? currentFieldsOpt.get() : newFields;
        SdlDisplayFields.Builder mergedFieldsBuilder = SdlDisplayFields.builder(currentFields);
        if (newFields.getTextLine1().isPresent()) {
            mergedFieldsBuilder.textLine1(newFields.getTextLine1().get());
        }
        if (newFields.getTextLine2().isPresent()) {
            mergedFieldsBuilder.textLine2(newFields.getTextLine2().get());
        }
        if (newFields.getTextLine3().isPresent()) {
            mergedFieldsBuilder.textLine3(newFields.getTextLine3().get());
        }
        if (newFields.getTextLine4().isPresent()) {
            mergedFieldsBuilder.textLine4(newFields.getTextLine4().get());
        }
        if (newFields.getMediaTrack().isPresent()) {
            mergedFieldsBuilder.mediaTrack(newFields.getMediaTrack().get());
        }
        if (newFields.getSoftButtons().isPresent()) {
            mergedFieldsBuilder.buttons(newFields.getSoftButtons().get());
        }
        if (newFields.getImageDownloadUrl().isPresent()) {
            mergedFieldsBuilder.imageDownloadUrl(newFields.getImageDownloadUrl().get());
        }
        if (newFields.getGraphicFileId().isPresent()) {
            SdlFileId fileId = newFields.getGraphicFileId().get();
            if (fileId.isIdForSystemFile()) {
                mergedFieldsBuilder.systemGraphicFileId(fileId);
            } else {
                mergedFieldsBuilder.tempFileId(fileId);
            }
        }
        if (newFields.getPlaceholderFileId().isPresent()) {
            mergedFieldsBuilder.placeHolderFileId(newFields.getPlaceholderFileId().get());
        }
        if (newFields.getFallbackFileId().isPresent()) {
            mergedFieldsBuilder.fallbackFileId(newFields.getFallbackFileId().get());
        }
        return mergedFieldsBuilder.build();
    }

    /**
     * Replaces only the display fields; layout, buttons and menu commands are carried over from
     * components.
     */
    private SdlDisplayComponents rebuildComponentsWithFields(
            SdlDisplayComponents components, SdlDisplayFields fields) {
        return SdlDisplayComponents.builder(components).displayFields(fields).build();
    }

    /**
     * Keeps every other field and routes the id by kind: system ids to the system slot, others to
     * the temp slot.
     */
    private SdlDisplayFields rebuildFieldsWithFileId(SdlDisplayFields newFields, SdlFileId fileId) {
        if (fileId.isIdForSystemFile()) {
            return SdlDisplayFields.builder(newFields).systemGraphicFileId(fileId).build();
        }
        return SdlDisplayFields.builder(newFields).tempFileId(fileId).build();
    }

    /**
     * Sends the stored layout if it differs from mLastLayout, and once the current layout promise
     * succeeds it sends the full stored fields. Layouts are compared here with !=, by reference.
     * With no stored layout, or an unchanged one, the callback attaches to the existing promise,
     * which may already be complete.
     */
    private void refreshUI() {
        Optional<SdlLayout> newLayout = mCurrentDisplayComponents.layout();
        if (newLayout.isPresent()) {
            if (newLayout.get() != mLastLayout) {
                String msg = "previous layout was: " + mLastLayout;
                mLastLayout = newLayout.get();
                // The new promise replaces the stored one, so requests made after this wait for
                // this layout.
                mUpdateLayoutPromise = mRequestClient.updateLayout(newLayout.get());
            }
        }
        Futures.addCallback(
                mUpdateLayoutPromise,
                new FutureCallback<Void>() {
                    // Example: the layout fails, so the flag is set and refreshUI runs again.
                    // Because mLastLayout is now null, the layout is resent. A second failure
                    // stops, since the flag stays set until a later successful display update.
                    @Override
                    public void onFailure(Throwable throwable) {
                        // The layout was not applied, so the next refreshUI sends it again.
                        mLastLayout = null;
                        // Retry refreshing the UI once
                        if (!mHasRetriedRefreshUI) {
                            mHasRetriedRefreshUI = true;
                            refreshUI();
                        }
                    }

                    @Override
                    public void onSuccess(@Nullable Void v) {
                        Optional<SdlDisplayFields> displayFields =
                                mCurrentDisplayComponents.displayFields();
                        if (displayFields.isPresent()) {
                            SdlDisplayFields realDisplayFields = displayFields.get();
                            Optional<URL> localImageUrl = realDisplayFields.getImageDownloadUrl();
                            Optional<SdlFileId> localFileId = realDisplayFields.getGraphicFileId();
                            String msg =
                                    "updating main display with fileId: "
                                            + localFileId
                                            + " imageUrl: "
                                            + localImageUrl;
                            // Sends the whole stored fields, not a delta, so the screen is fully
                            // redrawn after a layout change or a new graphic id.
                            mRequestClient.updateMainDisplay(displayFields.get());
                            // Resetting the flag here allows one more retry on a later layout
                            // failure.
                            mHasRetriedRefreshUI = false;
                        }
                    }
                });
    }

    /**
     * Diffs against the buttons already recorded. Example: current {PLAY_PAUSE, SEEK_LEFT} and new
     * {PLAY_PAUSE, SEEK_RIGHT} unsubscribe SEEK_LEFT and subscribe SEEK_RIGHT. The new set is
     * recorded at once. The requests wait for the layout promise; if it fails they are not sent
     * and the buttons recorded before go back.
     */
    private void setSubscribed(Set<SdlHardButton> commands) {
        final Set<SdlHardButton> currentButtons = mCurrentDisplayComponents.hardButtons();
        if (commands.equals(currentButtons)) {
            return;
        }
        // Guava Sets.difference returns views backed by the two sets; they are read when the
        // request client uses them.
        final Set<SdlHardButton> deletedCommands = Sets.difference(currentButtons, commands);
        final Set<SdlHardButton> addedCommands = Sets.difference(commands, currentButtons);
        // Recorded before the promise settles, so a second call made meanwhile diffs against this
        // new set.
        mCurrentDisplayComponents =
                SdlDisplayComponents.builder(mCurrentDisplayComponents).hardButtons(commands).build();
        Futures.addCallback(
                mUpdateLayoutPromise,
                new FutureCallback<Void>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        mCurrentDisplayComponents = SdlDisplayComponents.builder(mCurrentDisplayComponents)
                                .hardButtons(currentButtons).build();
                    }

                    @Override
                    public void onSuccess(@Nullable Void v) {
                        mRequestClient.unsubscribeHardButtons(deletedCommands);
                        mRequestClient.subscribeHardButtons(addedCommands);
                    }
                });
    }

    /**
     * Returns true only when the last URL step asked for an upload, fields with a URL exist, and
     * that URL is not already in progress.
     */
    private boolean shouldUploadImage(Optional<SdlDisplayFields> currentFieldsOpt) {
        if (!mShouldUploadImage) {
            return false;
        }
        if (!currentFieldsOpt.isPresent()) {
            return false;
        }
        Optional<URL> imageUrlOpt = currentFieldsOpt.get().getImageDownloadUrl();
        if (!imageUrlOpt.isPresent()) {
            return false;
        }

        mPendingUploads.contains(imageUrlOpt.get());
        // A URL already in flight is left to its running pipeline, whose callbacks will refresh
        // the screen.
        if (mPendingUploads.contains(imageUrlOpt.get())) {
            return false;
        }
        return true;
    }

    @Override
    public void displayAlbumArtwork(Optional<URL> albumArtUrlOpt) {
        // album artwork is only supported in Toyota/Lexus variants.
        if (!BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            return;
        }
        // album artwork must exist.
        if (!albumArtUrlOpt.isPresent()) {
            return;
        }
        // Starts from the current fields so existing text and buttons remain in what is sent.
        SdlDisplayFields.Builder newFieldsBuilder;
        if (mCurrentDisplayComponents.displayFields().isPresent()) {
            newFieldsBuilder =
                    SdlDisplayFields.builder(mCurrentDisplayComponents.displayFields().get());
        } else {
            newFieldsBuilder = SdlDisplayFields.builder();
        }
        // no old fields are compared when sending album artwork.
        buildGraphicFileIdFromImageUrl(
                newFieldsBuilder, albumArtUrlOpt, Optional.<SdlDisplayFields>absent(), false);
        // The built fields replace the stored ones and are sent right away.
        SdlDisplayFields newFields = newFieldsBuilder.build();
        mCurrentDisplayComponents =
                SdlDisplayComponents.builder(mCurrentDisplayComponents).displayFields(newFields).build();

        // Unlike updateDisplay, this send does not wait for mUpdateLayoutPromise.
        // handleImageUpload then reads the mShouldUploadImage just set by the URL step.
        mRequestClient.updateMainDisplay(newFields);
        handleImageUpload();
    }

    /**
     * An empty set makes every recorded hard button part of the unsubscribe diff.
     */
    @Override
    public void hidePlaybackControls() {
        setSubscribed(Collections.<SdlHardButton>emptySet());
    }

    /**
     * Passes straight to the request client; the recorded menu commands are left unchanged.
     */
    @Override
    public ListenableFuture<Void> removeSubMenuCommands(
            SdlMenuCommand menuCommand, List<SdlMenuCommand> subMenuCommands) {
        return mRequestClient.deleteSubMenu(menuCommand, subMenuCommands);
    }

    /**
     * Diffs the requested commands against the recorded ones and sends removals and additions once
     * the layout succeeds. Equal sets return early. On layout failure nothing is sent and the new
     * set stays recorded, so repeating the same call returns early.
     */
    @Override
    public void setMenuCommands(Set<SdlMenuCommand> menuCommands) {
        String msg = "set menu commands " + menuCommands;

        Set<SdlMenuCommand> currentMenuCommands = mCurrentDisplayComponents.menuCommands();
        if (menuCommands.equals(currentMenuCommands)) {
            return;
        }
        final Set<SdlMenuCommand> deletedCommands =
                Sets.difference(currentMenuCommands, menuCommands);
        final Set<SdlMenuCommand> addedCommands = Sets.difference(menuCommands, currentMenuCommands);
        mCurrentDisplayComponents =
                SdlDisplayComponents.builder(mCurrentDisplayComponents).menuCommands(menuCommands).build();
        Futures.addCallback(
                mUpdateLayoutPromise,
                new FutureCallback<Void>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                    }

                    @Override
                    public void onSuccess(@Nullable Void v) {
                        mRequestClient.removeMenuCommands(deletedCommands);
                        mRequestClient.addMenuCommands(addedCommands);
                    }
                });
    }

    /**
     * Nothing is stored; the message is sent once the current layout succeeds and is dropped if it
     * fails.
     */
    @Override
    public void setScrollableMessage(
            final String finalText, final List<SdlSoftButtonType> finalSoftButtons) {
        Futures.addCallback(
                mUpdateLayoutPromise,
                new FutureCallback<Void>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                    }

                    @Override
                    public void onSuccess(@Nullable Void v) {
                        mRequestClient.setScrollableMessage(finalText, finalSoftButtons);
                    }
                });
    }

    /**
     * The parent command is added to the recorded menu commands only when the layout succeeds,
     * just before the submenu request is sent.
     */
    @Override
    public void setSubMenuCommand(
            final SdlMenuCommand menuCommand, final List<SdlMenuCommand> subMenuCommands) {
        Futures.addCallback(
                mUpdateLayoutPromise,
                new FutureCallback<Void>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                    }

                    @Override
                    public void onSuccess(@Nullable Void v) {
                        mCurrentDisplayComponents =
                                SdlDisplayComponents.builder(mCurrentDisplayComponents)
                                        .addMenuCommand(menuCommand)
                                        .build();
                        mRequestClient.addSubMenu(menuCommand, subMenuCommands);
                    }
                });
    }

    /**
     * Unknown control names are dropped by the mapping, and the resulting set replaces the
     * recorded subscriptions.
     */
    @Override
    public void showPlaybackControls(List<MediaPlaybackControlNames> controlNames) {
        setSubscribed(mapControlNamesToHardButtons(controlNames));
    }

    /**
     * Merges the partial fields into the stored fields and stores the result. Once the layout
     * promise succeeds, it sends only the parts that changed and then starts any needed image
     * upload. A call whose merged fields match the stored ones returns before storing or sending
     * anything.
     */
    @Override
    public void updateDisplay(SdlDisplayFields newFields) {
        final Optional<SdlDisplayFields> currentFieldsOpt = mCurrentDisplayComponents.displayFields();
        if (BuildVariables.getInstance().getBuildType() == BuildType.DEBUG) {
            String msg = "currentFields: " + currentFieldsOpt;
        }
        // Display fields are not required to be complete, so we don't override whole display
        // fields
        final SdlDisplayFields mergedFields = mergeDisplayFields(currentFieldsOpt, newFields);
        if (BuildVariables.getInstance().getBuildType() == BuildType.DEBUG) {
            String msg = "mergedFields: " + mergedFields;
        }
        // Skip the update when the merged fields bring no content change
        if (currentFieldsOpt.isPresent()) {
            // Because the merge keeps the current values for absent fields, this returns when
            // every present field equals the stored value.
            if (hasNoContentChangeInFields(mergedFields, currentFieldsOpt.get())) {
                return;
            }
        }
        // Assign new rebuilt display fields
        mCurrentDisplayComponents =
                SdlDisplayComponents.builder(mCurrentDisplayComponents).displayFields(mergedFields).build();

        // Create display fields that include only the parts that changed from the old fields
        final SdlDisplayFields finalFields = getFinalFields(newFields, currentFieldsOpt);

        // finalFields and the upload flag were computed at call time against the fields stored
        // then, not when the promise completes.
        Futures.addCallback(
                mUpdateLayoutPromise,
                new FutureCallback<Void>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                    }

                    @Override
                    public void onSuccess(@Nullable Void v) {
                        // Sends only the delta from getFinalFields; the full fields are sent only
                        // through refreshUI.
                        mRequestClient.updateMainDisplay(finalFields);
                        // Runs after the delta is sent, so a cached or uploaded graphic id arrives
                        // in a later refreshUI.
                        handleImageUpload();
                    }
                });
    }

    /**
     * Skips a layout equal to the stored one. Otherwise it stores the layout and sends it, and the
     * returned promise becomes the gate for later requests. If USER_EXITED cleared the layout, the
     * same layout is sent again.
     */
    @Override
    public void updateLayout(@NonNull SdlLayout newLayout) {
        Optional<SdlLayout> layoutOpt = mCurrentDisplayComponents.layout();
        if (layoutOpt.isPresent() && layoutOpt.get().equals(newLayout)) {
            return;
        }
        mCurrentDisplayComponents =
                SdlDisplayComponents.builder(mCurrentDisplayComponents).layout(newLayout).build();

        mUpdateLayoutPromise = mRequestClient.updateLayout(newLayout);
        // Setting mLastLayout stops refreshUI from sending this same layout a second time.
        mLastLayout = newLayout;
    }
}
