/*
 * Shows an alert on the vehicle display through SdlApplicationManager, telling the user that
 * navigation needs the phone. The text comes from string resources. Which lines appear depends on
 * the build variant and on whether the application is currently ACTIVE.
 */
package com.amazon.alexa.sdl.navigation;

import android.content.Context;
import android.support.annotation.NonNull;

import com.amazon.alexa.sdl.SdlApplicationManager;
import com.amazon.alexa.sdl.appstate.ApplicationStateTracker;
import com.amazon.alexa.sdl.common.build.BuildVariables;
import com.amazon.alexa.sdl.utils.Utilities;
import com.google.common.base.Optional;
import com.lexus.lexusalexa.R;

import static com.google.common.base.Preconditions.checkNotNull;

public class NavigationUserNotifierImpl implements NavigationUserNotifier {

    /**
     * Ten seconds, passed to showAlert as the alert duration.
     */
    private static final int ALERT_TIMEOUT_IN_MS = 10000;
    /**
     * One shared absent value marks the alert lines that are left out.
     */
    private static final Optional<String> ABSENT_STRING_OPTIONAL = Optional.absent();

    private final Context mContext;
    private final SdlApplicationManager mAppManager;


    public NavigationUserNotifierImpl(@NonNull final Context context,
                                      @NonNull final SdlApplicationManager appManager) {

        mContext = checkNotNull(context);
        mAppManager = checkNotNull(appManager);
    }

    @Override
    public void notifyMobileInteractionRequired() {

        String primaryText = Utilities.getStringResource(mContext, R.string.navigation_on_dash);

        Optional<String> secondaryText = ABSENT_STRING_OPTIONAL;
        // The second line appears only in Toyota or Lexus builds while the app is active.
        if (BuildVariables.getInstance().isToyotaOrLexusVariant()) {
            secondaryText = Optional.of(Utilities.getStringResource(mContext, R.string.navigation_on_dash_line_2));
        }

        Optional<String> tertiaryText = ABSENT_STRING_OPTIONAL;

        // When the app is not ACTIVE, all three lines are replaced, overriding the
        // variant-dependent choice above.
        if (ApplicationStateTracker.ApplicationState.ACTIVE != ApplicationStateTracker.getInstance().getCurrentState()) {
            primaryText = Utilities.getStringResource(mContext, R.string.navigation_action_required_line1);
            secondaryText = Optional.of(Utilities.getStringResource(mContext, R.string.navigation_action_required_line2));
            tertiaryText = Optional.of(Utilities.getStringResource(mContext, R.string.navigation_action_required_line3));
        }

        mAppManager.showAlert(ALERT_TIMEOUT_IN_MS, primaryText, secondaryText, tertiaryText);
    }
}
