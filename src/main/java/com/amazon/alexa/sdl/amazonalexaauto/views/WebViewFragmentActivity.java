/*
 * Opens a screen that shows a single WebViewFragmentHelper fragment filling the content area,
 * built from the launching intent's "url" extra.
 */
package com.amazon.alexa.sdl.amazonalexaauto.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Activity class for rendering html in a WebView.
 */
public class WebViewFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Null when the intent carries no "url" extra. The value is passed on unchanged.
        String url = intent.getStringExtra("url");
        // replace rather than add, so a fragment already in the content container is removed
        // first.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, WebViewFragmentHelper.newInstance(url))
                .commit();
    }
}
