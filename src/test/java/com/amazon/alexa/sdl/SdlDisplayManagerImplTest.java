package com.amazon.alexa.sdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.alexa.sdl.data.SdlDisplayFields;
import com.amazon.alexa.sdl.data.SdlFileId;
import com.amazon.alexa.sdl.data.SdlLayout;
import com.amazon.alexa.sdl.data.SdlSoftButtonType;
import com.amazon.alexa.sdl.testing.HostTestCase;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.MoreExecutors;
import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;
import com.smartdevicelink.proxy.rpc.DeleteCommand;
import com.smartdevicelink.proxy.rpc.Show;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;
import com.smartdevicelink.proxy.rpc.enums.Result;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.URL;
import java.util.List;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import standin.headunit.HeadUnit;

/**
 * The display manager's rules, over the app's own connection to the head unit: a Show goes out
 * only when a field changed and leaves out the buttons and graphic the head unit has; menu changes
 * go out as the commands added and removed, whatever their positions; a layout the head unit fails is sent again,
 * and a graphic found on the head unit keeps the text changed meanwhile.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdlDisplayManagerImplTest extends HostTestCase {
    /**
     * The single small button is why the first full Show below carries exactly one soft button.
     */
    private static final List<SdlSoftButtonType> BUTTONS = ImmutableList.of(SdlSoftButtonType.PTT_BUTTON_SMALL);
    private static final Runnable NOTHING = () -> { };

    /**
     * Its own controller lets a test call connectionReady and appInForeground itself, in that
     * order.
     */
    private final SdlLifecycleController mLifecycle = new SdlLifecycleController();
    private HeadUnit mHeadUnit;
    private SdlDisplayManagerImpl mDisplay;

    @Before
    public void connect() throws Exception {
        mHeadUnit = connectHeadUnit(HMILevel.HMI_FULL);
        // Images download at once, each as a one-byte picture.
        OkHttpClient images = new OkHttpClient.Builder()
                .dispatcher(new Dispatcher(MoreExecutors.newDirectExecutorService()))
                .addInterceptor(chain -> new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                        .code(200).message("OK").body(ResponseBody.create(MediaType.parse("image/png"), new byte[] {1}))
                        .build())
                .build();
        // The direct executor runs each download on the calling thread, and the interceptor
        // answers every URL with a one-byte PNG, so no request leaves the test.
        mDisplay = new SdlDisplayManagerImpl(mApp.getSdlConnection(), mLifecycle, new SdlImageLruCache(images));
        // This starting layout is the one the head unit must keep when a later layout is rejected.
        mDisplay.updateLayout(SdlLayout.TEXTBUTTONS_WITH_GRAPHIC);
        idle();
    }

    private void show(String line4) {
        mDisplay.updateDisplay(SdlDisplayFields.builder().textLine1("one").textLine2("two").textLine3("three")
                .textLine4(line4).systemGraphicFileId(SdlFileId.THINGS_TO_TRY).buttons(BUTTONS).build());
        idle();
    }

    private void art(String line1, URL url) {
        mDisplay.updateDisplay(SdlDisplayFields.builder().textLine1(line1).imageDownloadUrl(url).build());
        idle();
    }

    private int sent(FunctionID functionID) {
        return mHeadUnit.getRequests(functionID).size();
    }

    /**
     * The title comes from the enum name and the action does nothing; only the id and position
     * matter to these tests.
     */
    private static SdlMenuCommand command(SdlNotificationId id, Optional<Integer> position) {
        return new SdlMenuCommand(id, id.name(), position, NOTHING);
    }

    @Test
    public void showsOnlyWhatChangedIncludingTheFourthLine() {
        show("four");
        // Earlier Shows from connecting are counted too, so the last request is the one this call
        // sent.
        int shows = sent(FunctionID.SHOW);
        Show first = (Show) mHeadUnit.getRequests(FunctionID.SHOW).get(shows - 1);
        assertEquals("HomeSceneTTT", first.getGraphic().getValue());
        assertEquals(1, first.getSoftButtons().size());

        show("four");
        // The same fields again send no Show at all.
        assertEquals(shows, sent(FunctionID.SHOW));

        show("FOUR");
        assertEquals(shows + 1, sent(FunctionID.SHOW));
        Show change = (Show) mHeadUnit.getRequests(FunctionID.SHOW).get(shows);
        // A Show for a text change leaves out the graphic and buttons the head unit already has.
        assertNull(change.getGraphic());
        assertNull(change.getSoftButtons());
        assertEquals("FOUR", mHeadUnit.getMainField(4));
    }

    @Test
    public void aLayoutTheHeadUnitFailedIsSentAgainWhenTheAppComesForward() {
        // The head unit rejects the MEDIA layout, so it keeps TEXTBUTTONS_WITH_GRAPHIC, and the
        // display is still shown on the old layout.
        mHeadUnit.setResult(FunctionID.SET_DISPLAY_LAYOUT, Result.REJECTED);
        mDisplay.updateLayout(SdlLayout.MEDIA);
        show("four");
        assertEquals("TEXTBUTTONS_WITH_GRAPHIC", mHeadUnit.getLayout());

        mHeadUnit.setResult(FunctionID.SET_DISPLAY_LAYOUT, Result.SUCCESS);
        mLifecycle.connectionReady();
        mLifecycle.appInForeground();
        idle();

        assertEquals("MEDIA", mHeadUnit.getLayout());
        assertEquals("four", mHeadUnit.getMainField(4));
    }

    @Test
    public void aGraphicFoundOnTheHeadUnitKeepsTheTextChangedWhileItWasLookedFor() throws Exception {
        URL first = new URL("https://art.example/first.png");
        URL second = new URL("https://art.example/second.png");
        // The first picture is downloaded and cached, then the second one replaces it on screen.
        art("one", first);
        art("one", second);

        // The first picture is cached, so the head unit is asked whether it still has it; the text changes meanwhile.
        mDisplay.updateDisplay(SdlDisplayFields.builder().imageDownloadUrl(first).build());
        mDisplay.updateDisplay(SdlDisplayFields.builder().textLine1("ONE").build());
        idle();

        assertEquals("ONE", mHeadUnit.getMainField(1));
    }

    @Test
    public void menuChangesSendOnlyTheCommandsAddedOrRemoved() {
        int added = sent(FunctionID.ADD_COMMAND);
        int deleted = sent(FunctionID.DELETE_COMMAND);
        // Two new commands at positions 0 and 1 cause two AddCommand requests.
        mDisplay.setMenuCommands(ImmutableSet.of(command(SdlNotificationId.NAVIGATE_TO_HOME, Optional.of(0)),
                command(SdlNotificationId.NAVIGATE_TO_MEDIA, Optional.of(1))));
        idle();
        assertEquals(added + 2, sent(FunctionID.ADD_COMMAND));

        // Both calls are queued before one idle(). Position changes alone send nothing, and
        // dropping NAVIGATE_TO_MEDIA sends a single DeleteCommand.
        mDisplay.setMenuCommands(ImmutableSet.of(command(SdlNotificationId.NAVIGATE_TO_HOME, Optional.<Integer>absent()),
                command(SdlNotificationId.NAVIGATE_TO_MEDIA, Optional.of(2))));
        mDisplay.setMenuCommands(ImmutableSet.of(command(SdlNotificationId.NAVIGATE_TO_HOME, Optional.of(0))));
        idle();

        assertEquals(added + 2, sent(FunctionID.ADD_COMMAND));
        assertEquals(deleted + 1, sent(FunctionID.DELETE_COMMAND));
        RPCRequest delete = mHeadUnit.getRequests(FunctionID.DELETE_COMMAND).get(deleted);
        assertEquals(Integer.valueOf(SdlNotificationId.NAVIGATE_TO_MEDIA.toRawValue()), ((DeleteCommand) delete).getCmdID());
        // The menu ends with the home command plus the other command the head unit already held
        // from connecting.
        assertEquals(ImmutableSet.of(SdlNotificationId.NAVIGATE_TO_HOME.toRawValue(),
                SdlNotificationId.ASK_ALEXA_COMMAND.toRawValue()), mHeadUnit.getCommands().keySet());
    }
}
