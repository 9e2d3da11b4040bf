/*
 * Wraps one beam View and expresses its position and size relative to the screen width taken from
 * DisplayMetrics. Animations use it to center the beam, turn a fraction of the screen width into a
 * scaleX factor, and build property animators on the view.
 */
package com.amazon.alexa.sdl.amazonalexaauto.voicechrome;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Beam {
    private final View mBeamView;
    private final DisplayMetrics mMetrics;

    public Beam(View beamView) {
        Resources resources = beamView.getResources();
        this.mBeamView = beamView;
        this.mMetrics = resources.getDisplayMetrics();
    }

    /**
     * Returns the distance from the view's left edge to the chosen point, in unscaled layout
     * pixels.
     */
    private float refPointToDelta(Beam.RefPoint ref) {
        float beamWidth = this.mBeamView.getWidth();
        // Before layout the width is 0 and every point maps to 0.
        switch(ref) {
            case LEFT:
                return 0.0F;
            case CENTER:
                return beamWidth / 2.0F;
            case RIGHT:
                return beamWidth;
            default:
                return this.refPointToDelta(Beam.RefPoint.CENTER);
        }
    }

    /**
     * Sets translationX so that the chosen beam point lands on the screen coordinate, measured
     * from the view's laid-out position.
     */
    public void alignOn(Beam.RefPoint beam, ScreenRefPoint screen) {
        this.mBeamView.setTranslationX(this.getXForAlignment(beam, screen));
    }

    public void clearAnimation() {
        this.mBeamView.clearAnimation();
    }

    public Animator createAnimator(String animationProperty, Float targetValue) {
        // With one value, the animator runs from the property's current value to
        // targetValue.
        return ObjectAnimator.ofFloat(this.mBeamView, animationProperty, new float[]{targetValue});
    }

    /**
     * Uses the layout width, not the scaled width, so the result is an absolute factor whatever
     * scaleX is current. For example, a 1280-pixel screen, a portion of 0.5 and a 64-pixel view
     * give a factor of 10.
     */
    public float getScale(float alexaBeamBarPortion) {
        return this.mMetrics.widthPixels * alexaBeamBarPortion / this.mBeamView.getWidth();
    }

    public int getXForAlignment(Beam.RefPoint alignment, ScreenRefPoint edge) {
        float screenOffset = edge.getCoordinatesForScreenWidth(this.mMetrics.widthPixels);
        // For example, if the screen point yields 640 and the view is 100 wide, CENTER gives 640 -
        // 50 = 590.
        float offset = screenOffset - this.refPointToDelta(alignment);
        return Math.round(offset);
    }

    /**
     * Restores alpha, scaleX and visibility but not translationX, so callers re-align after a
     * reset.
     */
    public void reset() {
        this.mBeamView.clearAnimation();
        this.mBeamView.setAnimation(null);
        this.mBeamView.setAlpha(1.0F);
        this.mBeamView.setScaleX(1.0F);
        this.mBeamView.setVisibility(View.VISIBLE);
    }

    public void setAlpha(float alpha) {
        this.mBeamView.setAlpha(alpha);
    }

    public void setScaleX(float scaleX) {
        this.mBeamView.setScaleX(scaleX);
    }

    public void setVisibility(@Beam.Visibility int visibility) {
        this.mBeamView.setVisibility(visibility);
    }

    public static enum RefPoint {
        LEFT,
        CENTER,
        RIGHT;

        private RefPoint() {
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Visibility {
    }
}
