package com.amazon.alexa.sdl.data;

import com.amazon.alexa.sdl.common.Constants;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.lexus.lexusalexa.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The resource ids of the texts, sounds and images the app shows or plays on the head unit, and the
 * ordered list of images to upload there. Built with {@link #builder()}.
 */
public final class SdlAppAssets {
    private static final String TAG = SdlAppAssets.class.getSimpleName();
    private final int mAppIconImageResourceId;
    private final int mDefaultLogoResourceId;
    private final int mAppNameResourceId;
    private final int mHomeLabelResourceId;
    private final int mNowPlayingLabelResourceId;
    private final int mThingsToTryLabelResourceId;
    private final int mLaunchPhrasesResourceId;
    private final int mSignInTextLinesResourceId;
    private final int mPermissionsRequiredTextLinesResourceId;
    private final int mUpgradeTextLinesResourceId;
    private final int mUpgradeAppTextLinesResourceId;
    private final int mThingsToTryCategoriesArrayResourceId;
    private final int mIdleTextResourceId;
    private final int mPttButtonTextResourceId;
    private final int mForegroundNotificationTextResourceId;
    private final int mAskAlexaTextResourceId;
    private final int mHandsFreeListeningOnTextResourceId;
    private final int mHandsFreeListeningOffTextResourceId;
    private final int mProcessingTextResourceId;
    private final int mSpeakingTextResourceId;
    private final int mListeningAttentionStateTextResourceId;
    private final int mSignInAudioPromptResourceId;
    private final int mPermissionsRequiredAudioPromptResourceId;
    private final int mSyncCompatibilityAudioResourceId;
    private final int mUpgradeAppAudioResourceId;
    private final List<HeadUnitSystemImage> mRequiredImages;

    private SdlAppAssets(SdlAppAssetsBuilder builder) {
        mAppIconImageResourceId = builder.mAppIconImageResourceId;
        mDefaultLogoResourceId = builder.mDefaultLogoResourceId;
        mAppNameResourceId = builder.mAppNameResourceId;
        mHomeLabelResourceId = builder.mHomeLabelResourceId;
        mNowPlayingLabelResourceId = builder.mNowPlayingLabelResourceId;
        mThingsToTryLabelResourceId = builder.mThingsToTryLabelResourceId;
        mLaunchPhrasesResourceId = builder.mLaunchPhrasesResourceId;
        mSignInTextLinesResourceId = builder.mSignInTextLinesResourceId;
        mPermissionsRequiredTextLinesResourceId = builder.mPermissionsRequiredTextLinesResourceId;
        mUpgradeTextLinesResourceId = builder.mUpgradeTextLinesResourceId;
        mUpgradeAppTextLinesResourceId = builder.mUpgradeAppTextLinesResourceId;
        mThingsToTryCategoriesArrayResourceId = builder.mThingsToTryCategoriesArrayResourceId;
        mIdleTextResourceId = builder.mIdleTextResourceId;
        mPttButtonTextResourceId = builder.mPttButtonTextResourceId;
        mForegroundNotificationTextResourceId = builder.mForegroundNotificationTextResourceId;
        mAskAlexaTextResourceId = builder.mAskAlexaTextResourceId;
        mHandsFreeListeningOnTextResourceId = builder.mHandsFreeListeningOnTextResourceId;
        mHandsFreeListeningOffTextResourceId = builder.mHandsFreeListeningOffTextResourceId;
        mProcessingTextResourceId = builder.mProcessingTextResourceId;
        mSpeakingTextResourceId = builder.mSpeakingTextResourceId;
        mListeningAttentionStateTextResourceId = builder.mListeningAttentionStateTextResourceId;
        mSignInAudioPromptResourceId = builder.mSignInAudioPromptResourceId;
        mPermissionsRequiredAudioPromptResourceId = builder.mPermissionsRequiredAudioPromptResourceId;
        mSyncCompatibilityAudioResourceId = builder.mSyncCompatibilityAudioResourceId;
        mUpgradeAppAudioResourceId = builder.mUpgradeAppAudioResourceId;
        mRequiredImages = ImmutableList.copyOf(builder.mRequiredImages);
    }

    /**
     * @return a builder with every id unset (0) and no required image
     */
    public static SdlAppAssetsBuilder builder() {
        return new SdlAppAssetsBuilder();
    }

    /** @return the id of the drawable of the app icon shown on the head unit */
    public int getAppIconImageResourceId() {
        return mAppIconImageResourceId;
    }

    /** @return the id of the drawable of the logo used when the car make has none of its own */
    public int getDefaultLogoResourceId() {
        return mDefaultLogoResourceId;
    }

    /** @return the id of the string of the app name */
    public int getAppNameResourceId() {
        return mAppNameResourceId;
    }

    /** @return the id of the string labelling the home screen */
    public int getHomeLabelResourceId() {
        return mHomeLabelResourceId;
    }

    /** @return the id of the string labelling the now-playing screen */
    public int getNowPlayingLabelResourceId() {
        return mNowPlayingLabelResourceId;
    }

    /** @return the id of the string labelling the things-to-try screen */
    public int getThingsToTryLabelResourceId() {
        return mThingsToTryLabelResourceId;
    }

    /** @return the id of the string array of the voice commands that launch the app */
    public int getLaunchPhrasesResourceId() {
        return mLaunchPhrasesResourceId;
    }

    /** @return the id of the string array of the head-unit lines asking the user to sign in */
    public int getSignInTextLinesResourceId() {
        return mSignInTextLinesResourceId;
    }

    /** @return the id of the string array of the head-unit lines asking for permissions */
    public int getPermissionsRequiredTextLinesResourceId() {
        return mPermissionsRequiredTextLinesResourceId;
    }

    /** @return the id of the string array of the head-unit lines asking for a head-unit software update */
    public int getUpgradeTextLinesResourceId() {
        return mUpgradeTextLinesResourceId;
    }

    /** @return the id of the string array of the head-unit lines asking for an app update */
    public int getUpgradeAppTextLinesResourceId() {
        return mUpgradeAppTextLinesResourceId;
    }

    /** @return the id of the array of the things-to-try categories shown on the head unit */
    public int getThingsToTryCategoriesArrayResourceId() {
        return mThingsToTryCategoriesArrayResourceId;
    }

    /** @return the id of the string shown while the assistant is idle */
    public int getIdleTextResourceId() {
        return mIdleTextResourceId;
    }

    /** @return the id of the string of the push-to-talk button */
    public int getPttButtonTextResourceId() {
        return mPttButtonTextResourceId;
    }

    /** @return the id of the string shown in the foreground-service notification */
    public int getForegroundNotificationTextResourceId() {
        return mForegroundNotificationTextResourceId;
    }

    /** @return the id of the string of the ask button */
    public int getAskAlexaTextResourceId() {
        return mAskAlexaTextResourceId;
    }

    /** @return the id of the string telling that hands-free listening is on */
    public int getHandsFreeListeningOnTextResourceId() {
        return mHandsFreeListeningOnTextResourceId;
    }

    /** @return the id of the string telling that hands-free listening is off */
    public int getHandsFreeListeningOffTextResourceId() {
        return mHandsFreeListeningOffTextResourceId;
    }

    /** @return the id of the string shown while a request is processed */
    public int getProcessingTextResourceId() {
        return mProcessingTextResourceId;
    }

    /** @return the id of the string shown while the assistant speaks */
    public int getSpeakingTextResourceId() {
        return mSpeakingTextResourceId;
    }

    /** @return the id of the string shown in the listening attention state */
    public int getListeningAttentionStateTextResourceId() {
        return mListeningAttentionStateTextResourceId;
    }

    /** @return the id of the raw sound asking the user to sign in */
    public int getSignInAudioPromptResourceId() {
        return mSignInAudioPromptResourceId;
    }

    /** @return the id of the raw sound asking for permissions */
    public int getPermissionsRequiredAudioPromptResourceId() {
        return mPermissionsRequiredAudioPromptResourceId;
    }

    /** @return the id of the raw sound asking for a head-unit software update */
    public int getSyncCompatibilityAudioResourceId() {
        return mSyncCompatibilityAudioResourceId;
    }

    /** @return the id of the raw sound asking for an app update */
    public int getUpgradeAppAudioResourceId() {
        return mUpgradeAppAudioResourceId;
    }

    /**
     * @return the images to upload to the head unit, in upload order
     */
    public List<HeadUnitSystemImage> getRequiredImages() {
        return mRequiredImages;
    }

    /**
     * @param make the vehicle make the head unit reports
     * @return the drawable id of that make's logo, or the default logo for any other make
     */
    public int getLogoResourceIdFromCarMake(String make) {
        if (Constants.TOYOTA.equalsIgnoreCase(make)) {
            return R.drawable.toyota_logo;
        } else if (Constants.LEXUS.equalsIgnoreCase(make)) {
            return R.drawable.lexus_logo;
        }
        return mDefaultLogoResourceId;
    }

    /**
     * An image the head unit needs: a drawable and the file id it is uploaded under.
     */
    public static final class HeadUnitSystemImage {
        private final int mResourceId;
        private final SdlFileId mSdlFileId;

        HeadUnitSystemImage(int resourceId, SdlFileId sdlFileId) {
            mResourceId = resourceId;
            mSdlFileId = Preconditions.checkNotNull(sdlFileId);
        }

        /** @return the drawable id */
        public int resourceId() {
            return mResourceId;
        }

        /** @return the file id the image is uploaded under */
        public SdlFileId sdlFileId() {
            return mSdlFileId;
        }
    }

    /**
     * Builds {@link SdlAppAssets}. Each setter takes a resource id and returns this builder.
     */
    public static final class SdlAppAssetsBuilder {
        private int mAppIconImageResourceId;
        private int mMediaDefaultImageResourceId;
        private int mDefaultLogoResourceId;
        private int mAppNameResourceId;
        private int mHomeLabelResourceId;
        private int mNowPlayingLabelResourceId;
        private int mThingsToTryLabelResourceId;
        private int mLaunchPhrasesResourceId;
        private int mSampleUtterancesResourceId;
        private int mSignInTextLinesResourceId;
        private int mPermissionsRequiredTextLinesResourceId;
        private int mUpgradeTextLinesResourceId;
        private int mUpgradeAppTextLinesResourceId;
        private int mThingsToTryCategoriesArrayResourceId;
        private int mNoInternetConnectionTextResourceId;
        private int mIdleTextResourceId;
        private int mListeningTextResourceId;
        private int mPttButtonTextResourceId;
        private int mNetworkStatusTextResourceId;
        private int mForegroundNotificationTextResourceId;
        private int mAskAlexaTextResourceId;
        private int mHandsFreeListeningOnTextResourceId;
        private int mHandsFreeListeningOffTextResourceId;
        private int mProcessingTextResourceId;
        private int mSpeakingTextResourceId;
        private int mListeningAttentionStateTextResourceId;
        private int mSignInAudioPromptResourceId;
        private int mPermissionsRequiredAudioPromptResourceId;
        private int mStartListeningEarconResourceId;
        private int mSilentAudioPrimingResourceId;
        private int mSyncCompatibilityAudioResourceId;
        private int mUpgradeAppAudioResourceId;
        private final List<HeadUnitSystemImage> mRequiredImages = new ArrayList<>();

        private SdlAppAssetsBuilder() {}

        /** Sets the id of the drawable of the app icon shown on the head unit. */
        public SdlAppAssetsBuilder appIconImageResourceId(int resourceId) {
            mAppIconImageResourceId = resourceId;
            return this;
        }

        /** Sets the id of the drawable shown with media that has no artwork. */
        public SdlAppAssetsBuilder mediaDefaultImageResourceId(int resourceId) {
            mMediaDefaultImageResourceId = resourceId;
            return this;
        }

        /** Sets the id of the drawable of the logo used when the car make has none of its own. */
        public SdlAppAssetsBuilder defaultLogoResourceId(int resourceId) {
            mDefaultLogoResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string of the app name. */
        public SdlAppAssetsBuilder appNameResourceId(int resourceId) {
            mAppNameResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string labelling the home screen. */
        public SdlAppAssetsBuilder homeLabelResourceId(int resourceId) {
            mHomeLabelResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string labelling the now-playing screen. */
        public SdlAppAssetsBuilder nowPlayingLabelResourceId(int resourceId) {
            mNowPlayingLabelResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string labelling the things-to-try screen. */
        public SdlAppAssetsBuilder thingsToTryLabelResourceId(int resourceId) {
            mThingsToTryLabelResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string array of the voice commands that launch the app. */
        public SdlAppAssetsBuilder launchPhrasesResourceId(int resourceId) {
            mLaunchPhrasesResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string array of sample utterances. */
        public SdlAppAssetsBuilder sampleUtterancesResourceId(int resourceId) {
            mSampleUtterancesResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string array of the head-unit lines asking the user to sign in. */
        public SdlAppAssetsBuilder signInTextLinesResourceId(int resourceId) {
            mSignInTextLinesResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string array of the head-unit lines asking for permissions. */
        public SdlAppAssetsBuilder permissionsRequiredTextLinesResourceId(int resourceId) {
            mPermissionsRequiredTextLinesResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string array of the head-unit lines asking for a head-unit software update. */
        public SdlAppAssetsBuilder upgradeTextLinesResourceId(int resourceId) {
            mUpgradeTextLinesResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string array of the head-unit lines asking for an app update. */
        public SdlAppAssetsBuilder upgradeAppTextLinesResourceId(int resourceId) {
            mUpgradeAppTextLinesResourceId = resourceId;
            return this;
        }

        /** Sets the id of the array of the things-to-try categories shown on the head unit. */
        public SdlAppAssetsBuilder thingsToTryCategoriesArrayResourceId(int resourceId) {
            mThingsToTryCategoriesArrayResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string telling that there is no internet connection. */
        public SdlAppAssetsBuilder noInternetConnectionTextResourceId(int resourceId) {
            mNoInternetConnectionTextResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string shown while the assistant is idle. */
        public SdlAppAssetsBuilder idleTextResourceId(int resourceId) {
            mIdleTextResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string shown while the assistant listens. */
        public SdlAppAssetsBuilder listeningTextResourceId(int resourceId) {
            mListeningTextResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string of the push-to-talk button. */
        public SdlAppAssetsBuilder pttButtonTextResourceId(int resourceId) {
            mPttButtonTextResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string about the network status. */
        public SdlAppAssetsBuilder networkStatusTextResourceId(int resourceId) {
            mNetworkStatusTextResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string shown in the foreground-service notification. */
        public SdlAppAssetsBuilder foregroundNotificationTextResourceId(int resourceId) {
            mForegroundNotificationTextResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string of the ask button. */
        public SdlAppAssetsBuilder askAlexaTextResourceId(int resourceId) {
            mAskAlexaTextResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string telling that hands-free listening is on. */
        public SdlAppAssetsBuilder handsFreeListeningOnTextResourceId(int resourceId) {
            mHandsFreeListeningOnTextResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string telling that hands-free listening is off. */
        public SdlAppAssetsBuilder handsFreeListeningOffTextResourceId(int resourceId) {
            mHandsFreeListeningOffTextResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string shown while a request is processed. */
        public SdlAppAssetsBuilder processingTextResourceId(int resourceId) {
            mProcessingTextResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string shown while the assistant speaks. */
        public SdlAppAssetsBuilder speakingTextResourceId(int resourceId) {
            mSpeakingTextResourceId = resourceId;
            return this;
        }

        /** Sets the id of the string shown in the listening attention state. */
        public SdlAppAssetsBuilder listeningAttentionStateTextResourceId(int resourceId) {
            mListeningAttentionStateTextResourceId = resourceId;
            return this;
        }

        /** Sets the id of the raw sound asking the user to sign in. */
        public SdlAppAssetsBuilder signInAudioPromptResourceId(int resourceId) {
            mSignInAudioPromptResourceId = resourceId;
            return this;
        }

        /** Sets the id of the raw sound asking for permissions. */
        public SdlAppAssetsBuilder permissionsRequiredAudioPromptResourceId(int resourceId) {
            mPermissionsRequiredAudioPromptResourceId = resourceId;
            return this;
        }

        /** Sets the id of the raw earcon played when listening starts. */
        public SdlAppAssetsBuilder startListeningEarconResourceId(int resourceId) {
            mStartListeningEarconResourceId = resourceId;
            return this;
        }

        /** Sets the id of the raw silence that primes the audio path. */
        public SdlAppAssetsBuilder silentAudioPrimingResourceId(int resourceId) {
            mSilentAudioPrimingResourceId = resourceId;
            return this;
        }

        /** Sets the id of the raw sound asking for a head-unit software update. */
        public SdlAppAssetsBuilder syncCompatibilityAudioResourceId(int resourceId) {
            mSyncCompatibilityAudioResourceId = resourceId;
            return this;
        }

        /** Sets the id of the raw sound asking for an app update. */
        public SdlAppAssetsBuilder upgradeAppAudioResourceId(int resourceId) {
            mUpgradeAppAudioResourceId = resourceId;
            return this;
        }

        /**
         * Appends an image to upload to the head unit. Images are uploaded in the order they are
         * added.
         */
        public SdlAppAssetsBuilder requiredImage(int drawableResourceId, SdlFileId fileId) {
            mRequiredImages.add(new HeadUnitSystemImage(drawableResourceId, fileId));
            return this;
        }

        /** @return the assets holding the ids set so far */
        public SdlAppAssets build() {
            return new SdlAppAssets(this);
        }
    }
}
