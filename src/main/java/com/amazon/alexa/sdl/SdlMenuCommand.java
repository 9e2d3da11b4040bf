package com.amazon.alexa.sdl;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * One entry of the head-unit menu: its command id, its text, where it goes in the menu and what
 * it does when chosen. Two commands are equal when id and text are equal; position and action are
 * left out, so a command built only to be removed (with no position) matches the one added.
 */
public final class SdlMenuCommand {
    private static final String TAG = SdlMenuCommand.class.getSimpleName();

    private final SdlNotificationId mId;
    private final String mText;
    private final Optional<Integer> mPosition;
    private final Runnable mAction;

    /**
     * Create an {@link SdlMenuCommand}.
     *
     * @param id       Command id sent to the head unit and reported back when chosen.
     * @param text     Text shown in the menu.
     * @param position Zero-based position in the menu, or absent to let the head unit choose.
     * @param action   What to do when the user chooses the command.
     */
    public SdlMenuCommand(SdlNotificationId id, String text, Optional<Integer> position, Runnable action) {
        mId = Preconditions.checkNotNull(id);
        mText = Preconditions.checkNotNull(text);
        mPosition = Preconditions.checkNotNull(position);
        mAction = Preconditions.checkNotNull(action);
    }

    /**
     * @return The command id.
     */
    public SdlNotificationId getId() {
        return mId;
    }

    /**
     * @return The text shown in the menu.
     */
    public String getText() {
        return mText;
    }

    /**
     * @return The zero-based menu position, or absent.
     */
    public Optional<Integer> getPosition() {
        return mPosition;
    }

    /**
     * @return What to run when the user chooses the command.
     */
    public Runnable getAction() {
        return mAction;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SdlMenuCommand that = (SdlMenuCommand) o;
        return mId == that.mId && mText.equals(that.mText);
    }

    @Override
    public int hashCode() {
        return 31 * mId.hashCode() + mText.hashCode();
    }

    @Override
    public String toString() {
        return "SdlMenuCommand{mId=" + mId + ", mText=" + mText + ", mPosition=" + mPosition + '}';
    }
}
