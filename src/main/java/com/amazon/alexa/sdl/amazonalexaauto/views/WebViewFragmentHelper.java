package com.amazon.alexa.sdl.amazonalexaauto.views;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.amazon.alexa.sdl.amazonalexaauto.Constants;

/**
 * Full-screen framework fragment that shows one web page, given as an https URL or a
 * {@code file:///android_asset/} URL. Links are followed inside the same view. A page that
 * cannot be loaded shows the WebView's own error page.
 */
public class WebViewFragmentHelper extends Fragment {

    private static final String TAG = WebViewFragmentHelper.class.getSimpleName();

    private WebView mWebView;

    /**
     * Creates a fragment that loads the given URL. The URL is kept in the fragment's arguments
     * so that it survives re-creation.
     *
     * @param url the page to show.
     * @return the new fragment.
     */
    public static WebViewFragmentHelper newInstance(String url) {
        WebViewFragmentHelper fragment = new WebViewFragmentHelper();
        fragment.setArguments(createArguments(url));
        return fragment;
    }

    /**
     * Builds the arguments holding the URL, under {@link Constants#URL_KEY}.
     */
    static Bundle createArguments(String url) {
        Bundle arguments = new Bundle();
        arguments.putString(Constants.URL_KEY, url);
        return arguments;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        mWebView.setWebViewClient(new WebViewClient());
        // Opaque, so the screen underneath does not show through while the page loads.
        mWebView.setBackgroundColor(android.graphics.Color.WHITE);
        configureWebView(mWebView);
        if (savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null) {
            mWebView.loadUrl(getArguments().getString(Constants.URL_KEY));
        }
        return mWebView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }

    /**
     * Called once the WebView is made and before the page is loaded. Plain pages need nothing.
     *
     * @param webView the view about to load the page.
     */
    protected void configureWebView(WebView webView) {
    }
}
