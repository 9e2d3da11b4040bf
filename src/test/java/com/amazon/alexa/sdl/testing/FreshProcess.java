package com.amazon.alexa.sdl.testing;

import android.support.v4.content.LocalBroadcastManager;

import com.amazon.alexa.sdl.amazonalexaauto.SdlLockscreenController;
import com.amazon.alexa.sdl.amazonalexaauto.authorization.AmazonLoginHandler;
import com.amazon.alexa.sdl.appstate.ApplicationStateTracker;
import com.amazon.alexa.sdl.lockscreen.SdlLockScreenStatusController;
import com.google.common.base.Optional;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric runs every test in one process, so the app's process-wide singletons would outlive the test's app and
 * keep its context, listeners and state. Clearing them before the app starts gives each test the fresh process a
 * user's start has.
 */
public final class FreshProcess {

    private static final Class<?>[] SINGLETON_HOLDERS = {
            ApplicationStateTracker.class,
            SdlLockScreenStatusController.class,
            SdlLockscreenController.class,
            AmazonLoginHandler.class,
            LocalBroadcastManager.class,
    };

    private FreshProcess() {
    }

    /** Forgets the singletons that hold the app's context or state; call before the app starts. */
    public static void clearSingletons() throws IllegalAccessException {
        for (Class<?> holder : SINGLETON_HOLDERS) {
            for (Field field : holder.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                if (field.getType() == holder) {
                    field.setAccessible(true);
                    field.set(null, null);
                } else if (field.getType() == Optional.class) {
                    field.setAccessible(true);
                    field.set(null, Optional.absent());
                }
            }
        }
    }
}
