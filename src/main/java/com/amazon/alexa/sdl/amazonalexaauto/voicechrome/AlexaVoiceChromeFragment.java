package com.amazon.alexa.sdl.amazonalexaauto.voicechrome;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.alexa.sdl.amazonalexaauto.R;

/**
 * The voice bar at the bottom of a screen: a background bar, a primary and a secondary beam over it, and the bar
 * shown while the wake word is off. {@link AlexaVoiceChrome} animates them.
 */
public class AlexaVoiceChromeFragment extends Fragment {
    private static final String TAG = AlexaVoiceChromeFragment.class.getSimpleName();

    private View mBackgroundBar;
    private Beam mBeam;
    private Beam mBeamSecondary;
    private View mMutedBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alexa_voice_chrome, container, false);
        mBackgroundBar = rootView.findViewById(R.id.alexa_voice_bar);
        mBeam = new Beam(rootView.findViewById(R.id.alexa_voice_beam));
        mBeamSecondary = new Beam(rootView.findViewById(R.id.alexa_voice_beam_secondary));
        mMutedBar = rootView.findViewById(R.id.alexa_muted_bar);
        return rootView;
    }

    /**
     * @return the bar the beams move over.
     */
    public View getBackgroundBar() {
        return mBackgroundBar;
    }

    /**
     * @return the primary beam.
     */
    public Beam getBeam() {
        return mBeam;
    }

    /**
     * @return the secondary beam.
     */
    public Beam getBeamSecondary() {
        return mBeamSecondary;
    }

    /**
     * @return the bar shown while the wake word is off.
     */
    public View getMutedBar() {
        return mMutedBar;
    }
}
