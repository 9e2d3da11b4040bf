package com.amazon.alexa.sdl;

import com.amazon.alexa.sdl.data.SdlDisplayFields;
import com.amazon.alexa.sdl.data.SdlLayout;
import com.amazon.alexa.sdl.data.SdlSoftButtonType;
import com.amazon.alexa.sdl.media.MediaPlaybackControlNames;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URL;
import java.util.List;
import java.util.Set;

/**
 * What the head unit shows, seen from the app: layout, display fields, hard buttons, menus and
 * scrollable messages. Implementations send only what changed.
 */
public interface SdlDisplayManager {
    /**
     * Shows album artwork from the given address as the main graphic.
     *
     * @param albumArtUrlOpt Address of the artwork; nothing is done when absent.
     */
    void displayAlbumArtwork(Optional<URL> albumArtUrlOpt);

    /**
     * Unsubscribes every playback hard button.
     */
    void hidePlaybackControls();

    /**
     * Removes a sub-menu and its entries from the head-unit menu.
     *
     * @param menuCommand     The sub-menu's own command.
     * @param subMenuCommands The entries of the sub-menu.
     * @return A future that completes when the head unit has answered.
     */
    ListenableFuture<Void> removeSubMenuCommands(SdlMenuCommand menuCommand, List<SdlMenuCommand> subMenuCommands);

    /**
     * Makes the head-unit menu hold exactly these top-level commands.
     *
     * @param menuCommands The commands to show.
     */
    void setMenuCommands(Set<SdlMenuCommand> menuCommands);

    /**
     * Shows a scrollable message on the head unit.
     *
     * @param finalText        The message text.
     * @param finalSoftButtons Soft buttons shown with the message.
     */
    void setScrollableMessage(String finalText, List<SdlSoftButtonType> finalSoftButtons);

    /**
     * Adds a sub-menu with its entries to the head-unit menu.
     *
     * @param menuCommand     The sub-menu's own command.
     * @param subMenuCommands The entries of the sub-menu.
     */
    void setSubMenuCommand(SdlMenuCommand menuCommand, List<SdlMenuCommand> subMenuCommands);

    /**
     * Subscribes the hard buttons for the given playback controls and unsubscribes the others.
     *
     * @param controlNames The playback controls to offer.
     */
    void showPlaybackControls(List<MediaPlaybackControlNames> controlNames);

    /**
     * Merges the given fields into what is shown and sends the change.
     *
     * @param newFields The fields to show; absent fields keep their current value.
     */
    void updateDisplay(SdlDisplayFields newFields);

    /**
     * Switches the head unit to the given layout.
     *
     * @param newLayout The layout to use.
     */
    void updateLayout(SdlLayout newLayout);
}
