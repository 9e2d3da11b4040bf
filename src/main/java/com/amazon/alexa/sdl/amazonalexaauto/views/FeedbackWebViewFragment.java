package com.amazon.alexa.sdl.amazonalexaauto.views;

import android.webkit.WebView;

/**
 * Framework fragment that shows the web feedback form at the given URL. The form is an
 * interactive web page, so scripts and DOM storage are on.
 */
public class FeedbackWebViewFragment extends WebViewFragmentHelper {

    private static final String TAG = FeedbackWebViewFragment.class.getSimpleName();

    /**
     * Creates a fragment that loads the feedback form at the given URL.
     *
     * @param url the feedback form's address.
     * @return the new fragment.
     */
    public static FeedbackWebViewFragment newInstance(String url) {
        FeedbackWebViewFragment fragment = new FeedbackWebViewFragment();
        fragment.setArguments(createArguments(url));
        return fragment;
    }

    @Override
    protected void configureWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }
}
