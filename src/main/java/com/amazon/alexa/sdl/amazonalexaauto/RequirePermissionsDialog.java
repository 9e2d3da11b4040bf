/*
 * A dialog that cannot be cancelled by touch or by back explains that permissions are missing. Its
 * single positive button starts ScreenSlideTutorialActivity from the context the dialog was built
 * with.
 */
package com.amazon.alexa.sdl.amazonalexaauto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.amazon.alexa.sdl.amazonalexaauto.tutorial.ScreenSlideTutorialActivity;

/**
 *
 * This displays the dialog for when required permissions are missing.
 */
public class RequirePermissionsDialog extends AlertDialog {
    private final Context mContext;

    public RequirePermissionsDialog(Context context) {
        super(context);
        mContext = context;
        // Together with the next line, this leaves the button as the only way out.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setMessage(mContext.getString(R.string.require_permissions_text));
        setButton(AlertDialog.BUTTON_POSITIVE,
                mContext.getString(R.string.view_permissions),
                getOnClickListener());
    }

    private DialogInterface.OnClickListener getOnClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(mContext, ScreenSlideTutorialActivity.class);
                mContext.startActivity(intent);
            }
        };
    }
}
