package com.amazon.alexa.sdl.amazonalexaauto.voicechrome;

/**
 * A point across the screen's width that a beam can be aligned on.
 */
public enum ScreenRefPoint {
    LEFT,
    CENTER,
    RIGHT;

    /**
     * @param screenWidth the screen's width in pixels.
     * @return the point's x coordinate: 0, half the width or the whole width.
     */
    public float getCoordinatesForScreenWidth(int screenWidth) {
        switch (this) {
            case LEFT:
                return 0f;
            case RIGHT:
                return screenWidth;
            default:
                return screenWidth / 2f;
        }
    }
}
