package com.amazon.alexa.sdl.data;

import com.amazon.alexa.sdl.SdlHardButton;
import com.amazon.alexa.sdl.SdlMenuCommand;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Everything the app has put on the head unit: layout, display fields, subscribed hard buttons
 * and menu commands. Immutable; changed copies are made with {@link #builder(SdlDisplayComponents)}.
 */
public final class SdlDisplayComponents {
    private static final String TAG = SdlDisplayComponents.class.getSimpleName();

    private final Optional<SdlDisplayFields> mDisplayFields;
    private final Optional<SdlLayout> mLayout;
    private final Set<SdlHardButton> mHardButtons;
    private final Set<SdlMenuCommand> mMenuCommands;

    private SdlDisplayComponents(Builder builder) {
        mDisplayFields = builder.mDisplayFields;
        mLayout = builder.mLayout;
        mHardButtons = ImmutableSet.copyOf(builder.mHardButtons);
        mMenuCommands = builder.mMenuCommands.build();
    }

    /**
     * @return A builder with no fields, no layout, no hard buttons and no menu commands.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @param components The components to start from.
     * @return A builder holding the values of the given components.
     */
    public static Builder builder(SdlDisplayComponents components) {
        return new Builder(components);
    }

    /**
     * @return The display fields shown, or absent when none are.
     */
    public Optional<SdlDisplayFields> displayFields() {
        return mDisplayFields;
    }

    /**
     * @return The layout in use, or absent when none is.
     */
    public Optional<SdlLayout> layout() {
        return mLayout;
    }

    /**
     * @return The subscribed hard buttons; empty, never null, when none are.
     */
    public Set<SdlHardButton> hardButtons() {
        return mHardButtons;
    }

    /**
     * @return The top-level menu commands; empty, never null, when none are.
     */
    public Set<SdlMenuCommand> menuCommands() {
        return mMenuCommands;
    }

    @Override
    public String toString() {
        return "SdlDisplayComponents{mDisplayFields=" + mDisplayFields + ", mLayout=" + mLayout
                + ", mHardButtons=" + mHardButtons + ", mMenuCommands=" + mMenuCommands + '}';
    }

    /**
     * Builder for {@link SdlDisplayComponents}. Setters return this for chaining.
     */
    public static class Builder {
        private Optional<SdlDisplayFields> mDisplayFields;
        private Optional<SdlLayout> mLayout;
        private Set<SdlHardButton> mHardButtons;
        private ImmutableSet.Builder<SdlMenuCommand> mMenuCommands;

        private Builder() {
            mDisplayFields = Optional.absent();
            mLayout = Optional.absent();
            mHardButtons = ImmutableSet.of();
            mMenuCommands = ImmutableSet.builder();
        }

        private Builder(SdlDisplayComponents components) {
            mDisplayFields = components.mDisplayFields;
            mLayout = components.mLayout;
            mHardButtons = components.mHardButtons;
            mMenuCommands = ImmutableSet.<SdlMenuCommand>builder().addAll(components.mMenuCommands);
        }

        /**
         * Adds one menu command to those already held.
         *
         * @return This builder.
         */
        public Builder addMenuCommand(SdlMenuCommand menuCommand) {
            mMenuCommands.add(Preconditions.checkNotNull(menuCommand));
            return this;
        }

        /**
         * @return The built components.
         */
        public SdlDisplayComponents build() {
            return new SdlDisplayComponents(this);
        }

        /**
         * Drops the display fields.
         *
         * @return This builder.
         */
        public Builder clearDisplayFields() {
            mDisplayFields = Optional.absent();
            return this;
        }

        /**
         * Drops the layout.
         *
         * @return This builder.
         */
        public Builder clearLayout() {
            mLayout = Optional.absent();
            return this;
        }

        /**
         * Sets the display fields.
         *
         * @return This builder.
         */
        public Builder displayFields(SdlDisplayFields displayFields) {
            mDisplayFields = Optional.of(displayFields);
            return this;
        }

        /**
         * Replaces the subscribed hard buttons.
         *
         * @return This builder.
         */
        public Builder hardButtons(Set<SdlHardButton> hardButtons) {
            mHardButtons = ImmutableSet.copyOf(hardButtons);
            return this;
        }

        /**
         * Sets the layout.
         *
         * @return This builder.
         */
        public Builder layout(SdlLayout layout) {
            mLayout = Optional.of(layout);
            return this;
        }

        /**
         * Replaces the menu commands.
         *
         * @return This builder.
         */
        public Builder menuCommands(Set<SdlMenuCommand> menuCommands) {
            mMenuCommands = ImmutableSet.<SdlMenuCommand>builder().addAll(menuCommands);
            return this;
        }
    }
}
