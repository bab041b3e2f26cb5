/*
 * Covers entering the steward screens from the maid's own GUI and what they save. Only the owner's
 * press of the steward button opens the overview and the steward menu. The overview's two toggles
 * write straight into the server's saved data. A help screen opened from the canvas keeps the
 * editor receiving snapshots while the auto-save runs beneath it. Each test starts a fresh host
 * and stops it afterwards, and clicks land 2 pixels inside a widget's top-left corner.
 */
package com.daltedex.maid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.client.screen.AFNHelpScreen;
import com.daltedex.maid.config.AfnHousekeeperConfig;
import com.daltedex.maid.data.AfnMaidConfigRecord;
import com.daltedex.maid.data.AfnMaidConfigSavedData;
import com.daltedex.maid.menu.AfnHousekeeperMenu;
import com.daltedex.maid.text.StewardText;
import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.MaidMainContainerGui;
import com.github.tartaricacid.touhoulittlemaid.inventory.container.MaidMainContainer;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class StewardScreensTest {
    @TempDir
    Path tempDir;
    private Launcher host;
    /**
     * Captured once per test instance; the tests read minecraft.screen again after each action
     * because clicks replace the screen.
     */
    private final Minecraft minecraft = Minecraft.getInstance();

    @BeforeEach
    void start() {
        host = Launcher.start(tempDir.resolve("world"));
    }

    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    void stewardButtonOnTheMaidScreenOpensTheStewardMenuForTheOwnerOnly() {
        host.maid().openMaidGui(host.player());
        // A single click, with no ticks, is enough for both the screen and the player's container
        // menu to change.
        click(stewardButton());
        assertInstanceOf(StewardOverviewScreen.class, minecraft.screen);
        AfnHousekeeperMenu menu = assertInstanceOf(AfnHousekeeperMenu.class, host.player().containerMenu);
        assertEquals(host.maid().getId(), menu.maidEntityId());

        host.maid().openMaidGui(host.player());
        Screen maidScreen = minecraft.screen;
        // With a random owner the player is no longer the owner, so the same button must leave the
        // maid screen and its container menu in place.
        host.maid().setOwnerUUID(UUID.randomUUID());
        click(stewardButton());
        assertSame(maidScreen, minecraft.screen);
        assertInstanceOf(MaidMainContainer.class, host.player().containerMenu);
    }

    @Test
    void overviewLoadsSavesBothTogglesAndOpensTheFullEditor() {
        StewardOverviewScreen overview = openOverview();
        AfnToggleButton enabled = toggles(overview).get(0);
        // Toggles stay inactive until the snapshot loads; children order puts the enabled toggle
        // first and automatic execution second.
        assertTrue(enabled.active, "the loaded snapshot made the toggles editable");
        // Asking for the opposite of the current value makes the check work whatever the default
        // is.
        boolean enabledWanted = !enabled.value();
        click(enabled);
        // Read back without ticking, so a toggle's save reaches the server data within the click
        // itself.
        assertEquals(enabledWanted, savedConfig().config().enabled());

        AfnToggleButton automatic = toggles(overview).get(1);
        boolean automaticWanted = !automatic.value();
        click(automatic);
        AfnHousekeeperConfig saved = savedConfig().config();
        // The second save must keep the first toggle's value, not reset it.
        assertEquals(enabledWanted, saved.enabled());
        assertEquals(automaticWanted, saved.autoExecuteEnabled());

        click(widget(overview, Button.class, StewardText.component("ui.open_full_editor")));
        assertInstanceOf(AfnHousekeeperScreen.class, minecraft.screen);
    }

    @Test
    void helpOpensOverTheEditorWhichStillGetsItsSnapshots() {
        click(widget(openOverview(), Button.class, StewardText.component("ui.open_full_editor")));
        AfnHousekeeperScreen editor = (AfnHousekeeperScreen) minecraft.screen;
        // An edit on the channels page starts the editor's auto-save countdown.
        clickAt(editor, editor.contentX() + 10, editor.panelBodyBottom() - 12);
        assertEquals(1, editor.draft().bindings().size());
        click(widget(editor, Button.class, Component.translatable("gui.touhou_little_maid_afn.reminders")));
        ReminderCanvasPage canvas = (ReminderCanvasPage) editor.page();

        // "?" is the leftmost of the three 18-pixel toolbar buttons at the canvas's top-right corner.
        clickAt(editor, canvas.canvasX() + canvas.canvasWidth() - 5 - 3 * 18 - 2 * 2 + 9, canvas.canvasY() + 5 + 9);
        AFNHelpScreen help = assertInstanceOf(AFNHelpScreen.class, minecraft.screen);
        assertSame(editor, help.parentScreen());

        // The revision before the ticks is kept so the save can be shown to have produced a newer
        // one.
        long revisionBefore = editor.draft().revision();
        host.tick(30);
        assertSame(help, minecraft.screen);
        AfnMaidConfigRecord saved = savedConfig();
        assertEquals(1, saved.config().bindings().size(), "the auto-save ran under the help screen");
        assertNotEquals(revisionBefore, saved.revision());
        // Equal revisions show that the editor took in the save's snapshot while help was the
        // current screen.
        assertEquals(saved.revision(), editor.draft().revision(), "the save's snapshot reached the editor");
    }

    private StewardOverviewScreen openOverview() {
        host.maid().openMaidGui(host.player());
        click(stewardButton());
        return (StewardOverviewScreen) minecraft.screen;
    }

    private AbstractWidget stewardButton() {
        MaidMainContainerGui maidScreen = (MaidMainContainerGui) minecraft.screen;
        // Extra buttons on the maid screen are looked up by their id.
        return maidScreen.extraButtons().get("touhou_little_maid_afn:steward");
    }

    private AfnMaidConfigRecord savedConfig() {
        return AfnMaidConfigSavedData.get(host.server()).getByMaid(host.maid().getUUID()).orElseThrow();
    }

    private static List<AfnToggleButton> toggles(Screen screen) {
        return screen.children().stream().filter(AfnToggleButton.class::isInstance)
                .map(AfnToggleButton.class::cast).toList();
    }

    private static <T extends AbstractWidget> T widget(Screen screen, Class<T> type, Component message) {
        // Messages are compared as plain strings, since the search Component and the widget's
        // message are separate objects.
        return screen.children().stream().filter(type::isInstance).map(type::cast)
                .filter(widget -> widget.getMessage().getString().equals(message.getString()))
                .findFirst().orElseThrow(() -> new AssertionError("no widget " + message.getString()));
    }

    private void click(AbstractWidget widget) {
        clickAt(minecraft.screen, widget.getX() + 2, widget.getY() + 2);
    }

    private static void clickAt(Screen screen, double x, double y) {
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }
}
