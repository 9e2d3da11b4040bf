package com.amazon.alexa.sdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.alexa.sdl.testing.HostTestCase;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;

import standin.headunit.HeadUnit;

/**
 * The start: runs the app in its host, Robolectric, as a person would find it. It launches the manifest's launcher
 * activity, follows it to the screen that stays, prints that screen's texts and writes a PNG of it to
 * target/start-screen.png. Then it plugs in the head-unit stand-in: the router's broadcast reaches SdlReceiver,
 * whose service start the host carries out, the head unit goes to HMI_FULL, and what it shows is printed.
 * Run it alone with {@code mvn -q test -Dtest=AppStartTest}.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest extends HostTestCase {

    @Test
    public void start() throws Exception {
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        Activity screen = launch(launch);
        System.out.println("== Phone: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + png.getAbsolutePath());

        HeadUnit headUnit = connectHeadUnit(HMILevel.HMI_FULL);
        Service service = mSdlService.get();
        System.out.println("== Head unit (" + service.getClass().getSimpleName() + ", " + headUnit.getHmiLevel()
                + ", layout " + headUnit.getLayout() + ")");
        for (int line = 1; line <= 4; line++) {
            System.out.println("  line " + line + ": " + headUnit.getMainField(line));
        }
        System.out.println("  graphic: " + headUnit.getGraphic() + ", soft buttons: " + headUnit.getSoftButtons().size()
                + ", menu: " + headUnit.getCommands().size() + " commands");
        assertTrue(headUnit.isAppRegistered());
        assertEquals(HMILevel.HMI_FULL, headUnit.getHmiLevel());
    }

    /** Starts an activity and follows the activities it starts while it finishes itself. */
    private static Activity launch(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        return activity.isFinishing() && next != null ? launch(next) : activity;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
