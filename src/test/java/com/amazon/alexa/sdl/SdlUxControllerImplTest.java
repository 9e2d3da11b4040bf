package com.amazon.alexa.sdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.alexa.sdl.data.SdlAppAssets;
import com.amazon.alexa.sdl.data.SdlFileId;
import com.amazon.alexa.sdl.testing.HostTestCase;
import com.lexus.lexusalexa.R;
import com.smartdevicelink.protocol.enums.FunctionID;
import com.smartdevicelink.proxy.RPCRequest;
import com.smartdevicelink.proxy.rpc.AddCommand;
import com.smartdevicelink.proxy.rpc.PutFile;
import com.smartdevicelink.proxy.rpc.enums.HMILevel;

import org.junit.Test;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.headunit.HeadUnit;

/**
 * The set-up when the app first comes to the head unit's foreground: its images, the spoken
 * "ask" command and, on this build, no menu icon.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdlUxControllerImplTest extends HostTestCase {

    @Test
    public void firstForegroundUploadsTheImagesInOrderAndAddsTheAskCommand() throws Exception {
        HeadUnit headUnit = connectHeadUnit(HMILevel.HMI_FULL);

        List<String> expected = new ArrayList<>();
        for (SdlAppAssets.HeadUnitSystemImage image : mApp.getSdlAppAssets().getRequiredImages()) {
            expected.add(image.sdlFileId().getIdentifier());
        }
        List<String> uploaded = new ArrayList<>();
        for (RPCRequest request : headUnit.getRequests(FunctionID.PUT_FILE)) {
            uploaded.add(((PutFile) request).getSdlFileName());
        }
        // Registration has already sent the app icon on its own; the set-up then sends the list.
        assertEquals(expected, uploaded.subList(uploaded.size() - expected.size(), uploaded.size()));
        assertEquals(SdlFileId.APP_ICON_NAME.getIdentifier(), headUnit.getAppIcon());

        AddCommand ask = headUnit.getCommands().get(SdlNotificationId.ASK_ALEXA_COMMAND.toRawValue());
        assertEquals(Arrays.asList(mApp.getResources().getStringArray(R.array.launch_phrases)), ask.getVrCommands());
        assertNull(ask.getMenuParams());
        assertNull(headUnit.getMenuIcon());
    }
}
