/*
 * Shows a static tutorial page with no state of its own: onCreateView only inflates its layout,
 * the next button keeps the generic next label, and onNextAction lets the host advance at once.
 */
package com.amazon.alexa.sdl.amazonalexaauto.tutorial;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.alexa.sdl.amazonalexaauto.R;

public class BluetoothTutorialFragment extends Fragment implements AlexaAutoTutorialFragment {
  public static final String TAG =
      BluetoothTutorialFragment.class.getSimpleName();

  public static BluetoothTutorialFragment newInstance() {
    return new BluetoothTutorialFragment();
  }

  @Override
  public String getNextButtonText() {
    return getString(R.string.next_button_text);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_bluetooth_tutorial, container, false);
    return rootView;
  }

  @Override
  public void onNextAction(Runnable onComplete) {
    // Nothing on this page has to finish first, so the host's callback runs synchronously, inside
    // the caller's own call.
    onComplete.run();
  }
}
