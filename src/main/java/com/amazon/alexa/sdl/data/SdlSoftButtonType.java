package com.amazon.alexa.sdl.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amazon.alexa.sdl.SdlNotificationId;
import com.amazon.alexa.sdl.utils.Utilities;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.smartdevicelink.proxy.rpc.enums.SoftButtonType;

/**
 * This class is used to provide all the data needed by the soft button.
 */
public final class SdlSoftButtonType {

  /**
   * The "Toggle wake word" button can be updated to have different text when the Wakeword detection is in "Mic idle" mode.
   */
  public static SdlSoftButtonType wakeWordMicIdleButton(Context context, SdlAppAssets appAssets) {
    // Both wake word factories use TOGGLE_WAKE_WORD, so they describe the same button with
    // different text. text() throws IllegalArgumentException if the resource string is blank.
    String buttonText = Utilities.getStringResource(context, appAssets.getHandsFreeListeningOnTextResourceId());
    return text(SdlNotificationId.TOGGLE_WAKE_WORD, buttonText);
  }

  /**
   * The "Toggle wake word" button can be updated to have different text when the Wakeword detection is in "Mic off" mode.
   */
  public static SdlSoftButtonType wakeWordMicOffButton(Context context, SdlAppAssets appAssets) {
    String buttonText = Utilities.getStringResource(context, appAssets.getHandsFreeListeningOffTextResourceId());
    return text(SdlNotificationId.TOGGLE_WAKE_WORD, buttonText);
  }

  public static SdlSoftButtonType image(@NonNull SdlNotificationId sdlNotificationId, @NonNull SdlFileId sdlFileId) {
    // Image-only button: the text is absent and the type is SBT_IMAGE.
    return new SdlSoftButtonType(Preconditions.checkNotNull(sdlNotificationId, "The notificationId can't be null."),
      Preconditions.checkNotNull(sdlFileId, "The fileId of the image can't be null."),
      null,
      SoftButtonType.SBT_IMAGE);
  }

  public static SdlSoftButtonType imageAndText(@NonNull SdlNotificationId sdlNotificationId, @NonNull SdlFileId sdlFileId,
                                         @NonNull String buttonText) {
    Preconditions.checkNotNull(buttonText);
    // The text is trimmed before the check, so whitespace-only text is rejected as well as empty
    // text.
    Preconditions.checkArgument(!buttonText.trim().isEmpty(), "The text of the button can't be empty.");
    return new SdlSoftButtonType(Preconditions.checkNotNull(sdlNotificationId, "The notificationId can't be null."),
      Preconditions.checkNotNull(sdlFileId, "The fileId of the image can't be null."),
      buttonText,
      SoftButtonType.SBT_BOTH);
  }

  public static SdlSoftButtonType text(@NonNull SdlNotificationId sdlNotificationId, @NonNull String buttonText) {
    Preconditions.checkNotNull(buttonText);
    Preconditions.checkArgument(!buttonText.trim().isEmpty(), "The text of the button can't be empty.");
    return new SdlSoftButtonType(Preconditions.checkNotNull(sdlNotificationId, "The notificationId can't be null."),
      null,
      buttonText,
      SoftButtonType.SBT_TEXT);
  }

  /**
   * Shared instances built once when the class initialises. Every field is final and the Optionals
   * are immutable, so the instances can be shared.
   */
  public static final SdlSoftButtonType PTT_BUTTON_LARGE
          = image(SdlNotificationId.PTT_BUTTON_LARGE, SdlFileId.PTT_ICON_LARGE);

  public static final SdlSoftButtonType PTT_BUTTON_SMALL
          = image(SdlNotificationId.PTT_BUTTON_SMALL, SdlFileId.PTT_ICON_SMALL);

  /**
   * Both wake word image buttons use the TOGGLE_WAKE_WORD id and differ only in their icon file.
   */
  public static final SdlSoftButtonType WAKE_WORD_ON_SMALL
          = image(SdlNotificationId.TOGGLE_WAKE_WORD, SdlFileId.WAKE_WORD_ON_SMALL);

  public static final SdlSoftButtonType WAKE_WORD_OFF_SMALL
          = image(SdlNotificationId.TOGGLE_WAKE_WORD, SdlFileId.WAKE_WORD_OFF_SMALL);

  /**
   * Same id and icon as PTT_BUTTON_LARGE, with text added. Blank text throws
   * IllegalArgumentException.
   */
  public static SdlSoftButtonType pttButtonLarge(String buttonText) {
    return imageAndText(SdlNotificationId.PTT_BUTTON_LARGE, SdlFileId.PTT_ICON_LARGE, buttonText);
  }

  private static final String TOGGLE_WAKE_WORD_BUTTON_TEXT = "Wake Word";

  private final SdlNotificationId mSdlNotificationId;
  private final Optional<SdlFileId> mSdlFileId;
  private final Optional<String> mButtonText;
  private final SoftButtonType mSoftButtonType;

  /**
   * Use factory methods (image, imageAndText or text) to obtain this instance.
   */
  private SdlSoftButtonType(@NonNull SdlNotificationId sdlNotificationId,
                            @Nullable SdlFileId sdlFileId,
                            @Nullable String buttonText,
                            @NonNull SoftButtonType buttonSoftButtonType) {
    // A null file id or text becomes absent. Each factory passes the type that matches what is
    // present: SBT_TEXT, SBT_IMAGE or SBT_BOTH.
    this.mButtonText = Optional.fromNullable(buttonText);
    this.mSdlFileId = Optional.fromNullable(sdlFileId);
    this.mSdlNotificationId = sdlNotificationId;
    this.mSoftButtonType = buttonSoftButtonType;
  }

  /**
   * @return The text to display on the button. The absent value will indicate that this button have no text.
   */
  public Optional<String> getButtonText() {
    return mButtonText;
  }

  /**
   * @return The fileId to display as the image of the button. The absent value will indicate that this button have no image.
   */
  public Optional<SdlFileId> getSdlFileId() {
    return mSdlFileId;
  }

  /**
   * @return The id of the button. Is used as a noficationId for this button.
   */
  public SdlNotificationId getSdlNotificationId() {
    return mSdlNotificationId;
  }

  /**
   * @return The type of the button. Indicates if button will have a text, an image or both.
   */
  public SoftButtonType getSoftButtonType() {
    return mSoftButtonType;
  }
}
