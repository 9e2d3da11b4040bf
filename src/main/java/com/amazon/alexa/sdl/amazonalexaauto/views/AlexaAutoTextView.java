/*
 * A text view that, when inflated with layout attributes, can turn its starting text into styled
 * HTML and switch to a custom typeface looked up through FontCache. Both constructors that take
 * attributes call applyFontCustomizations after the superclass constructor has already applied the
 * layout's text. That order lets the HTML step parse the text given in the layout.
 */
package com.amazon.alexa.sdl.amazonalexaauto.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.amazon.alexa.sdl.amazonalexaauto.FontCache;
import com.amazon.alexa.sdl.amazonalexaauto.R;
import com.google.common.base.Optional;

/**
 * Extension of TextView that can handle HTML tags.
 */
public class AlexaAutoTextView extends TextView {

    private static final String TAG = AlexaAutoTextView.class.getSimpleName();

    public AlexaAutoTextView(Context context) {
        super(context);
    }

    /**
     * Reads the CustomFont styleable from the given attributes. Every path recycles the TypedArray
     * exactly once, including the early return when no typeface is found.
     */
    private void applyFontCustomizations(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        // Attribute 0: whether the text is HTML
        if (attributes.getBoolean(0, false)) {
            // Only the text present at construction is parsed, so text set later through setText
            // is shown as given.
            this.setText(Html.fromHtml(this.getText().toString(), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        }

        // Attribute 1: name of the custom font
        String font = attributes.getString(1);
        if (font != null && font.isEmpty() == false) {
            Optional<Typeface> typeface = FontCache.getTypeface(context, font);
            // When FontCache returns an absent typeface, the view keeps whatever typeface the
            // superclass set.
            if (typeface.isPresent() == false) {
                attributes.recycle();
                return;
            }
            setTypeface(typeface.get());
            attributes.recycle();
        } else {
            attributes.recycle();
        }
    }

    public AlexaAutoTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyFontCustomizations(context, attrs);
    }

    public AlexaAutoTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFontCustomizations(context, attrs);
    }
}
