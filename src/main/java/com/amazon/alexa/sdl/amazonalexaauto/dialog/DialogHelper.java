package com.amazon.alexa.sdl.amazonalexaauto.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.amazon.alexa.sdl.amazonalexaauto.R;

/**
 * Makes the app's simple message dialogs.
 */
public final class DialogHelper {
    private static final String TAG = DialogHelper.class.getSimpleName();

    private DialogHelper() {}

    /**
     * @return a dialog telling the user that the phone has no internet connection
     */
    public static Dialog createNoInternetDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.no_internet_dialog_title)
                .setMessage(R.string.no_internet_dialog_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * @return a dialog confirming that the default map app choice was erased
     */
    public static Dialog createMapAppResetDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setMessage(R.string.map_app_reset_dialog_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
