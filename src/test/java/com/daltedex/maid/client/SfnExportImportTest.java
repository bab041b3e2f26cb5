/*
 * Checks the export and import toolbar of the Reminders canvas end to end. A first maid gets one
 * binding and one trigger, which are exported by name to sfn/base.sfn under the temp directory and
 * decoded with SfnConfigCodec. A second maid with the same owner then imports that file twice, and
 * then a file with a too-high version, which must be refused without changing the draft. Last, the
 * auto-save is checked against the server's saved data. Helpers find the toolbar buttons and the
 * menus by fixed geometry and by private fields read through reflection.
 */
package com.daltedex.maid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.maid.config.AfnHousekeeperConfig;
import com.daltedex.maid.config.ChannelBinding;
import com.daltedex.maid.data.AfnMaidConfigSavedData;
import com.daltedex.maid.menu.AfnHousekeeperMenu;
import com.daltedex.maid.network.AfnHousekeeperDraft;
import com.daltedex.maid.sfn.SfnConfigCodec;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Launcher;

class SfnExportImportTest {
    @TempDir
    Path tempDir;
    private Launcher host;

    @AfterEach
    void stop() {
        // The host is null if Launcher.start threw, so teardown skips it.
        if (host != null) host.stop();
    }

    /** Export to sfn/, import twice into another maid (unique keys and names), refuse a broken file. */
    @Test
    void exportedConfigurationImportsIntoAnotherMaid() throws IOException, ReflectiveOperationException {
        host = Launcher.start(tempDir.resolve("world"));
        AfnHousekeeperScreen editor = openEditor(host.maid());
        ChannelConfigPage channels = (ChannelConfigPage) editor.page();
        // The add button's position lives in the page's private leftX and addButtonY fields; the
        // click lands 4 pixels inside it.
        click(editor, field(channels, "leftX") + 4, field(channels, "addButtonY") + 4);
        AfnHousekeeperDraft.Binding binding = editor.draft().bindings().getFirst();
        // The trigger is added to the draft directly rather than through the canvas, then the
        // editor is marked dirty.
        editor.draft().addTrigger().setInputBindingKey(binding.key());
        editor.markDirty();

        ReminderCanvasPage canvas = reminders(editor);
        // Toolbar index 1 is export, which opens a name field; Ctrl+A replaces its default text
        // with "base" and Enter confirms.
        clickToolbar(editor, canvas, 1);
        Minecraft.getInstance().keyboardHandler.keyPress(GLFW.GLFW_KEY_A, 0, GLFW.GLFW_MOD_CONTROL);
        Minecraft.getInstance().keyboardHandler.type("base");
        Minecraft.getInstance().keyboardHandler.keyPress(GLFW.GLFW_KEY_ENTER, 0, 0);
        Path file = tempDir.resolve("sfn").resolve("base.sfn");
        assertTrue(Files.isRegularFile(file));
        SfnConfigCodec.Result exported = SfnConfigCodec.decode(Files.readString(file));
        // The codec's error text becomes the failure message, so a decode problem shows why.
        assertTrue(exported.ok(), exported.error());
        assertEquals("base", exported.document().name());
        assertEquals(List.of(binding.alias()), exported.document().content().bindings().stream()
                .map(AfnHousekeeperDraft.Binding::alias).toList());
        // The export keeps the trigger's input key equal to the binding's key.
        assertEquals(binding.key(), exported.document().content().triggers().getFirst().inputBindingKey());
        // The editor draws a status line after export; on failure the message lists every string
        // drawn in that frame.
        assertTrue(drawn(editor).stream().anyMatch(text -> text.startsWith("Exported base.sfn")), drawn(editor)::toString);
        // This file has the expected format marker but version 2; written next to the export, it
        // becomes import row 1.
        Files.writeString(file.resolveSibling("broken.sfn"), "{\"format\":\"sfn-steward-config\",\"version\":2}");

        // Another maid of the same owner: import the file twice, then try the broken one.
        EntityMaid other = new EntityMaid(host.level());
        other.setPos(1.5D, 64.0D, 1.5D);
        other.setOwnerUUID(Launcher.PLAYER_UUID);
        // The maid is added to both the server and client levels, so both sides know the entity
        // whose id the menu sends.
        host.level().addFreshEntity(other);
        Minecraft.getInstance().level.addFreshEntity(other);
        editor = openEditor(other);
        reminders(editor);
        importRow(editor, 0);
        // The second import clashes with the first, so its binding gets a new key and "
        // (imported)" on its alias, and its trigger follows that new key.
        importRow(editor, 0);
        AfnHousekeeperDraft draft = editor.draft();
        assertEquals(List.of(binding.alias(), binding.alias() + " (imported)"),
                draft.bindings().stream().map(AfnHousekeeperDraft.Binding::alias).toList());
        assertNotEquals(draft.bindings().get(0).key(), draft.bindings().get(1).key());
        assertEquals(List.of(draft.bindings().get(0).key(), draft.bindings().get(1).key()),
                draft.triggers().stream().map(AfnHousekeeperDraft.TriggerRule::inputBindingKey).toList());
        assertTrue(drawn(editor).stream().anyMatch(text -> text.startsWith("Added 1 channels, 1 ")), drawn(editor)::toString);

        // Row 1 is the broken file; the error status shows, and the draft still holds exactly the
        // two bindings.
        importRow(editor, 1);
        assertTrue(drawn(editor).contains("Import failed: Document version 2 exceeds the supported version 1"),
                drawn(editor)::toString);
        assertEquals(2, editor.draft().bindings().size());

        // Thirty ticks let the editor's auto-save run; the server then gives each binding its own
        // id, and each trigger points at the matching one in the same order.
        host.tick(30);
        AfnHousekeeperConfig saved = AfnMaidConfigSavedData.get(host.server()).getByMaid(other.getUUID())
                .orElseThrow().config();
        List<ChannelBinding> bindings = saved.bindings();
        assertEquals(List.of(binding.alias(), binding.alias() + " (imported)"),
                bindings.stream().map(ChannelBinding::alias).toList());
        assertEquals(List.of(bindings.get(0).bindingId(), bindings.get(1).bindingId()),
                saved.triggerRules().stream().map(rule -> rule.inputBindingId()).toList());
    }

    private AfnHousekeeperScreen openEditor(EntityMaid maid) {
        host.player().openMenu(AfnHousekeeperMenu.provider(maid), buf -> buf.writeInt(maid.getId()));
        host.tick(2);
        Screen overview = Minecraft.getInstance().screen;
        // The current screen is the failure message, so a wrong screen is named in the report.
        assertTrue(overview instanceof StewardOverviewScreen, String.valueOf(overview));
        clickWidget(overview, widget(overview, "Open full editor"));
        host.tick(2);
        AfnHousekeeperScreen editor = (AfnHousekeeperScreen) Minecraft.getInstance().screen;
        assertTrue(editor.canEdit());
        return editor;
    }

    private static ReminderCanvasPage reminders(AfnHousekeeperScreen editor) {
        clickWidget(editor, widget(editor, "Reminders"));
        return (ReminderCanvasPage) editor.page();
    }

    /** Toolbar buttons from the right: 0 import, 1 export, 2 help; 18 wide, 2 apart, 5 in from the corner. */
    private static void clickToolbar(AfnHousekeeperScreen editor, ReminderCanvasPage canvas, int fromRight) {
        // Buttons are 18 wide with 2 between them, so each step from the right moves 20; with
        // canvasX 100 and width 300, import starts at 377 and export at 357, and the click lands 9
        // in, at the centre.
        int left = canvas.canvasX() + canvas.canvasWidth() - 5 - 18 - fromRight * 20;
        click(editor, left + 9, canvas.canvasY() + 5 + 9);
    }

    private static void importRow(AfnHousekeeperScreen editor, int row) throws ReflectiveOperationException {
        ReminderCanvasPage canvas = (ReminderCanvasPage) editor.page();
        clickToolbar(editor, canvas, 0);
        // The import menu's origin comes from private fields; rows are 14 high, clicked 5 pixels
        // below each row's top.
        click(editor, field(canvas, "menuX") + 20, field(canvas, "menuY") + row * 14 + 5);
    }

    private static List<String> drawn(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        // Renders one frame into a fresh GuiGraphics and returns the strings it recorded, which
        // the status checks search.
        screen.render(graphics, 0, 0, 0.0F);
        return graphics.drawnStrings();
    }

    private static AbstractWidget widget(Screen screen, String message) {
        // Finds the first widget whose message text equals the label; orElseThrow fails if none
        // matches.
        return screen.children().stream()
                .filter(child -> child instanceof AbstractWidget widget
                        && widget.getMessage().getString().equals(message))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow();
    }

    private static void clickWidget(Screen screen, AbstractWidget widget) {
        // Integer division gives the centre rounded down, which stays inside the widget.
        click(screen, widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2);
    }

    private static void click(Screen screen, double x, double y) {
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    private static int field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(owner);
    }
}
