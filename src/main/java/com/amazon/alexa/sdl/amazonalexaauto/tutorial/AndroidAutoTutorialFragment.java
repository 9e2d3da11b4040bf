/*
 * Tutorial page that cycles three images every five seconds through START, STEP_ONE and STEP_TWO
 * and back to START, highlighting the matching step number icons. A main-thread Handler reposts
 * mTutorialStateUpdater after each step. onResume starts or restarts the cycle, a tap on the image
 * advances it early and restarts the delay, and onDestroy removes pending posts. Next moves on at
 * once.
 */
package com.amazon.alexa.sdl.amazonalexaauto.tutorial;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.amazon.alexa.sdl.amazonalexaauto.R;
import com.google.common.base.Optional;

public class AndroidAutoTutorialFragment extends Fragment implements AlexaAutoTutorialFragment {

    private static final String TAG = AndroidAutoTutorialFragment.class.getSimpleName();

    private ImageSwitcher mTutorialImageSwitcher;
    private ImageView mStepOneImageView;
    private ImageView mStepTwoImageView;

    /**
     * 5 × 1000 = 5000 ms between automatic steps.
     */
    private static final long STEP_DELAY_MILLISECONDS = 5 * 1000;
    private TutorialState mCurrentState = TutorialState.START;
    /**
     * Created in the first onResume, so it is absent before the page has resumed once.
     */
    private Optional<Handler> mHandler = Optional.absent();

    enum TutorialState {
        START,
        STEP_ONE,
        STEP_TWO
    }

    private void incrementTutorialState() {
        // Cycles START → STEP_ONE → STEP_TWO → START.
        switch (mCurrentState) {
            case START:
                mCurrentState = TutorialState.STEP_ONE;
                break;
            case STEP_ONE:
                mCurrentState = TutorialState.STEP_TWO;
                break;
            // Only STEP_TWO reaches this branch, which wraps the cycle back to START.
            default:
                mCurrentState = TutorialState.START;
        }
    }

    public static AndroidAutoTutorialFragment newInstance() {
        return new AndroidAutoTutorialFragment();
    }

    @Override
    public String getNextButtonText() {
        return getString(R.string.next_button_text);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_android_auto_tutorial, container, false);

        mTutorialImageSwitcher = rootView.findViewById(R.id.android_auto_image_switcher);
        setupImageSwitcher();

        mStepOneImageView = rootView.findViewById(R.id.one_icon_imageview);
        mStepTwoImageView = rootView.findViewById(R.id.two_icon_imageview);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing null removes every pending post, so the updater never runs against a destroyed
        // fragment.
        if (mHandler.isPresent()) {
            // make sure to clean up any remaining references
            mHandler.get().removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onNextAction(Runnable nextAction) {
        nextAction.run();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Removing the updater before posting keeps a single pending timer, so repeated resumes do
        // not stack them.
        if (!mHandler.isPresent()) {
            mHandler = Optional.of(new Handler());
        } else {
            mHandler.get().removeCallbacks(mTutorialStateUpdater);
        }
        mHandler.get().postDelayed(mTutorialStateUpdater, STEP_DELAY_MILLISECONDS);
    }

    private void setupImageSwitcher() {
        // The factory builds the views the switcher alternates between, and each one gets the tap
        // handler.
        mTutorialImageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new ImageView(getContext());
                // The images are hidden from accessibility services, so they are not announced.
                imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
                imageView.setAdjustViewBounds(true);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling before reposting makes the next automatic step come a full
                        // 5000 ms after the tap. get relies on onResume having created the
                        // handler.
                        mHandler.get().removeCallbacks(mTutorialStateUpdater);
                        incrementTutorialState();
                        updateTutorialView(mCurrentState);
                        mHandler.get().postDelayed(mTutorialStateUpdater, STEP_DELAY_MILLISECONDS);
                    }
                });

                return imageView;
            }
        });

        // Initial image matches the START state.
        mTutorialImageSwitcher.setImageResource(R.drawable.img_disable_android_auto_1);
    }

    private Runnable mTutorialStateUpdater = new Runnable() {
        @Override
        public void run() {
            incrementTutorialState();
            updateTutorialView(mCurrentState);

            // Reposting itself turns the one-shot delay into a repeating timer.
            mHandler.get().postDelayed(mTutorialStateUpdater, STEP_DELAY_MILLISECONDS);
        }
    };

    /**
     * Each state sets only the icons it changes: STEP_ONE highlights 1, STEP_TWO resets 1 and
     * highlights 2, and START resets 2, so after a full cycle both icons are back to normal.
     */
    private void updateTutorialView(TutorialState newState) {
        switch (newState) {
            case START:
                mStepTwoImageView.setImageResource(R.drawable.number_2);
                mTutorialImageSwitcher.setImageResource(R.drawable.img_disable_android_auto_1);
                break;
            case STEP_ONE:
                mStepOneImageView.setImageResource(R.drawable.number_1_on);
                mTutorialImageSwitcher.setImageResource(R.drawable.img_disable_android_auto_2);
                break;
            default:
                mStepOneImageView.setImageResource(R.drawable.number_1);
                mStepTwoImageView.setImageResource(R.drawable.number_2_on);
                mTutorialImageSwitcher.setImageResource(R.drawable.img_disable_android_auto_3);
                break;
        }
    }
}
