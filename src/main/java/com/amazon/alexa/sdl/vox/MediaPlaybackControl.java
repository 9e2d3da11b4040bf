/*
 * Immutable value object describing one media playback control whose four attributes (selected,
 * enabled, name, type) may each be absent. Instances come only from the nested builder. Every
 * attribute starts as Optional.absent() and each setter wraps its argument, so an unset attribute
 * is absent, never null. equals and hashCode compare all four Optionals, so two controls match
 * only when the same attributes are set to equal values.
 */
package com.amazon.alexa.sdl.vox;

import com.amazon.alexa.sdl.media.MediaPlaybackControlNames;
import com.google.common.base.Optional;

public class MediaPlaybackControl {

    private final Optional<Boolean> mSelected;
    private final Optional<Boolean> mEnabled;
    private final Optional<MediaPlaybackControlNames> mName;
    private final Optional<String> mType;


    /**
     * Returns a fresh builder with every attribute absent; the builder's constructor is private,
     * so this is the only way to obtain one.
     */
    public static MediaPlaybackControlBuilder builder() {
        return new MediaPlaybackControlBuilder();
    }

    public Optional<Boolean> enabled() {
        return mEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaPlaybackControl control = (MediaPlaybackControl) o;

        if (!mSelected.equals(control.mSelected)) return false;
        if (!mEnabled.equals(control.mEnabled)) return false;
        if (!mName.equals(control.mName)) return false;
        return mType.equals(control.mType);
    }

    @Override
    public int hashCode() {
        // Combines the four Optional hash codes in field order with the usual 31 multiplier,
        // consistent with equals.
        int result = mSelected.hashCode();
        result = 31 * result + mEnabled.hashCode();
        result = 31 * result + mName.hashCode();
        result = 31 * result + mType.hashCode();
        return result;
    }

    public Optional<MediaPlaybackControlNames> name() {
        return mName;
    }

    public Optional<Boolean> selected() {
        return mSelected;
    }

    public Optional<String> type() {
        return mType;
    }
    @Override
    public String toString() {
        // orNull prints an absent attribute as null, so a control built with only enabled(true)
        // prints controls{selected=null, enabled=true, name=null, type=null}.
        return "controls{" +
                "selected=" + mSelected.orNull() +
                ", enabled=" + mEnabled.orNull() +
                ", name=" + mName.orNull() +
                ", type=" + mType.orNull() +
                '}';
    }

    /**
     * Optional is immutable and the builder setters assign new Optionals, so later builder calls
     * do not change a control already built.
     */
    private MediaPlaybackControl(MediaPlaybackControlBuilder builder) {
        this.mSelected = builder.mSelected;
        this.mEnabled = builder.mEnabled;
        this.mName = builder.mName;
        this.mType = builder.mType;
    }

    public static class MediaPlaybackControlBuilder {

        private Optional<Boolean> mSelected = Optional.absent();
        private Optional<Boolean> mEnabled = Optional.absent();
        private Optional<MediaPlaybackControlNames> mName = Optional.absent();
        private Optional<String> mType = Optional.absent();

        private MediaPlaybackControlBuilder() {
        }

        /**
         * Each call creates a new control from the builder's current values, so one builder can
         * produce several controls.
         */
        public MediaPlaybackControl build() {
            return new MediaPlaybackControl(this);
        }

        public MediaPlaybackControlBuilder enabled(Boolean enabled) {
            // Optional.of throws NullPointerException for null, so a setter cannot reset an
            // attribute to absent.
            this.mEnabled = Optional.of(enabled);
            return this;
        }

        public MediaPlaybackControlBuilder name(String name) {
            // Stores the enum returned by forName, not the raw string; if forName returns null,
            // Optional.of throws NullPointerException.
            this.mName = Optional.of(MediaPlaybackControlNames.forName(name));
            return this;
        }

        public MediaPlaybackControlBuilder selected(Boolean selected) {
            this.mSelected = Optional.of(selected);
            return this;
        }

        public MediaPlaybackControlBuilder type(String type) {
            this.mType = Optional.of(type);
            return this;
        }

    }

}
