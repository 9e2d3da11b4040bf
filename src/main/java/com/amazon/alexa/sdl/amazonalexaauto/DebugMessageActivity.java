/*
 * Shows a debug message whose text comes from a string resource id passed in the launching intent.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class DebugMessageActivity extends AlexaAutoBaseActivity {

    public static final String DEBUG_MESSAGE_EXTRA = "debugMessage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_message);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // The extra must hold a valid string resource id; getInt yields 0 when the key is missing,
        // and the resource lookup then fails.
        int resourceId = b.getInt(DEBUG_MESSAGE_EXTRA);
        String debugMessage = getResources().getString(resourceId);

        TextView tv = findViewById(R.id.debugMessage);
        tv.setText(debugMessage);

    }
}
