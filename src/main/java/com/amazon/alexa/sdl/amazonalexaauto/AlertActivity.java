package com.amazon.alexa.sdl.amazonalexaauto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.amazon.alexa.sdl.common.Constants;

/**
 * Activity showing a non-cancelable dialog with the minimum version message and a link to the app on Google Play.
 */
public class AlertActivity extends AlexaAutoBaseActivity {
  /**
   * The dialog shown since the last resume, dismissed on pause.
   */
  private AlertDialog mDialog;

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_alert);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Posting to the layout's view runs the dialog setup on the UI thread after this resume pass.
    // A new dialog is built on every resume, as onPause dismisses the one before.
    findViewById(R.id.activity_alert).post(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AlertActivity.this);
        builder.setNeutralButton("View app on Google Play", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(Constants.GOOGLE_PLAY_LINK));
            // NEW_TASK is needed because the start goes through the application context rather
            // than this activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getApplicationContext().startActivity(intent);
          }
        });
        // With setCanceledOnTouchOutside(false) below, neither back nor an outside tap closes the
        // dialog; only the button does.
        builder.setCancelable(false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // If this key was never written, the dialog shows only the button and no message text.
        String message = prefs.getString("min-version-android-message", "");
        builder.setMessage(message);
        AlertDialog myDialog = builder.create();
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
        mDialog = myDialog;
      }
    });
  }

  @Override
  protected void onPause() {
    if (mDialog != null) {
      mDialog.dismiss();
    }
    super.onPause();
  }
}
