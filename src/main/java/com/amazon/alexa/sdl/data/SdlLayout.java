/*
 * Names the predefined SDL screen layouts as plain constants, with no data or behavior of their
 * own.
 */
package com.amazon.alexa.sdl.data;

/**
 * Available SDL predefined layouts
 */
public enum SdlLayout {
    LARGE_GRAPHIC_WITH_SOFTBUTTONS,
    MEDIA,
    LARGE_GRAPHIC_ONLY,
    TEXT_WITH_GRAPHIC,
    TILES_WITH_GRAPHIC,
    TILES_ONLY,
    TEXTBUTTONS_WITH_GRAPHIC,
    GRAPHIC_WITH_TEXT_AND_SOFTBUTTONS
}
