package com.amazon.alexa.sdl.amazonalexaauto;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Custom Click span used to setup a click listener on an SpannableString segment.
 * A click can be initiated by setting the following code on a TextView:
 * textView.setMovementMethod(LinkMovementMethod.getInstance());
 */
public class ClickSpan extends ClickableSpan{
    private final OnClickListener mListener;

    /**
     * Package-private, so spans are created only from this package.
     */
    ClickSpan(OnClickListener listener){
        mListener = listener;
    }
    @Override
    public void onClick(View textView){
        // A null listener makes the click a no-op.
        if (mListener != null){
            mListener.onClick();
        }
    }
    public interface OnClickListener {
        public void onClick();
    }
}
