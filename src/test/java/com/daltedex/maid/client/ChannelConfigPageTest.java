/*
 * Drives the housekeeper editor's channels page through simulated clicks, key presses and typed
 * characters, opening it from the overview screen. It checks what the auto-save stores in
 * AfnMaidConfigSavedData. Widget positions are read from private page fields by reflection, so the
 * clicks follow the layout as it is. The first test edits, adds, selects and deletes bindings and
 * saves on Escape. The second shows that oversized board names stop the save.
 */
package com.daltedex.maid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.maid.config.AfnHousekeeperConfig;
import com.daltedex.maid.config.ChannelBinding;
import com.daltedex.maid.config.ChannelValueHint;
import com.daltedex.maid.data.AfnMaidConfigSavedData;
import com.daltedex.maid.menu.AfnHousekeeperMenu;
import com.daltedex.maid.network.AfnHousekeeperDraft;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Launcher;

class ChannelConfigPageTest {
    /**
     * Pixel height of one binding list row; the second row is clicked at listTop + ROW.
     */
    private static final int ROW = 15;

    @TempDir
    Path tempDir;
    private Launcher host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /** The channels page edits two bindings, their boards and selection, and the auto-save stores them. */
    @Test
    void channelsPageEditsBindingsAndAutoSaves() throws ReflectiveOperationException {
        host = Launcher.start(tempDir.resolve("world"));
        host.player().getInventory().add(new ItemStack(Items.FREQUENCY_BOARD));
        AfnHousekeeperScreen editor = openEditor();

        // The add button creates a binding and selects it, so the following edits apply to it.
        click(editor, field(page(editor), "leftX") + 4, field(page(editor), "addButtonY") + 4);
        AfnHousekeeperDraft.Binding first = editor.draft().bindings().getFirst();
        // Rename: the name row opens the alias field.
        click(editor, field(page(editor), "aliasX") + 2, field(page(editor), "nameRowY") + 6);
        // Ten backspaces clear the default alias before "Door" is typed; a longer default would
        // leave text behind.
        for (int i = 0; i < 10; i++) editor.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        type(editor, "Door");
        editor.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        // Describe.
        AbstractWidget description = (AbstractWidget) child(editor, ViewportMultiLineEditBox.class);
        clickWidget(editor, description);
        type(editor, "front door");
        // Value type: open the drop-down, pick the third row (boolean).
        Button typeButton = (Button) value(page(editor), "typeButton");
        clickWidget(editor, typeButton);
        // Drop-down rows are 14 pixels high below the button; 2 * 14 + 5 lands inside the third
        // row.
        click(editor, typeButton.getX() + 5, typeButton.getY() + typeButton.getHeight() + 2 * 14 + 5);
        // Toggles: hide from the agent, forbid reading; long signal asks first.
        clickWidget(editor, toggle(editor, "向 Agent 公开此绑定"));
        clickWidget(editor, toggle(editor, "允许读取"));
        // The long-signal toggle only opens a confirmation; the flag stays off until the yes
        // button is clicked.
        clickWidget(editor, toggle(editor, "长信号"));
        assertFalse(first.longSignalEnabled());
        Button yes = (Button) value(editor, "confirmationYes");
        clickWidget(editor, yes);
        assertTrue(first.longSignalEnabled());
        // Frequency boards: pick the board up from the inventory rail, drop a copy in both slots.
        Slot boardSlot = editor.getMenu().slots.stream()
                .filter(slot -> AFNChannelApi.isFrequencyBoard(slot.getItem())).findFirst().orElseThrow();
        // Slot positions are relative to the panel; + 8 clicks the middle of a 16-pixel slot and
        // picks the board up as the carried stack.
        click(editor, editor.panelLeft() + boardSlot.x + 8, editor.panelTop() + boardSlot.y + 8);
        assertTrue(AFNChannelApi.isFrequencyBoard(editor.getMenu().getCarried()));
        int[] cellOne = frequencyCell(editor, 0);
        int[] cellTwo = frequencyCell(editor, 1);
        click(editor, cellOne[0], cellOne[1]);
        click(editor, cellTwo[0], cellTwo[1]);
        // Thirty ticks give the auto-save time to run and store the draft.
        host.tick(30);

        ChannelBinding door = savedConfig().bindings().getFirst();
        assertEquals("Door", door.alias());
        assertEquals("front door", door.description());
        assertEquals(ChannelValueHint.BOOLEAN, door.valueHint());
        assertFalse(door.agentVisible());
        assertFalse(door.policy().allowRead());
        assertTrue(door.policy().allowWrite());
        // Write allowed and read forbidden make the binding send-only.
        assertEquals(ChannelMode.SEND, door.mode());
        assertTrue(door.longSignalEnabled());
        assertTrue(AFNChannelApi.isFrequencyBoard(door.firstFrequency()));
        assertTrue(AFNChannelApi.isFrequencyBoard(door.secondFrequency()));
        assertEquals("已保存", editor.pageStatusText().getString());

        // A second binding, receive-only, with a rule and a stock query on it, is saved too.
        click(editor, field(page(editor), "leftX") + 4, field(page(editor), "addButtonY") + 4);
        AfnHousekeeperDraft.Binding second = editor.draft().bindings().get(1);
        // Turning write off on the new binding leaves it receive-only.
        clickWidget(editor, toggle(editor, "允许写入"));
        // Long signal on a receive-only binding is refused by the network, and the editor says so.
        clickWidget(editor, toggle(editor, "长信号"));
        clickWidget(editor, yes);
        // The trigger and the stock profile are added to the draft directly, not through a widget,
        // so markDirty is needed for the auto-save to pick them up.
        editor.draft().addTrigger().setInputBindingKey(second.key());
        AfnHousekeeperDraft.StockProfile stock = editor.draft().addStockProfile();
        stock.setTriggerBindingKey(first.key());
        stock.setResultBindingKey(second.key());
        editor.markDirty();
        host.tick(30);
        // The long-signal refusal shows in the status line, while the rest of the config is still
        // saved.
        assertEquals("当前信道无法开启长信号", editor.pageStatusText().getString());
        assertEquals(2, savedConfig().bindings().size());
        assertEquals(ChannelMode.RECEIVE, savedConfig().bindings().get(1).mode());
        assertFalse(savedConfig().bindings().get(1).policy().allowWrite());
        assertEquals(1, savedConfig().triggerRules().size());
        assertEquals(1, savedConfig().stockQueryProfiles().size());

        // Selecting a binding mirrors its stored boards into the menu's slots.
        AfnHousekeeperMenu serverMenu = (AfnHousekeeperMenu) host.player().containerMenu;
        // Clicking a list row selects that binding; the server menu follows its binding id and
        // mirrors its stored boards into the frequency slots, and the second binding has none.
        click(editor, field(page(editor), "leftX") + 4, field(page(editor), "listTop") + 4);
        assertEquals(door.bindingId(), serverMenu.frequencyBindingId());
        assertTrue(AFNChannelApi.isFrequencyBoard(editor.frequencySlotStack(0)));
        assertTrue(AFNChannelApi.isFrequencyBoard(editor.frequencySlotStack(1)));
        click(editor, field(page(editor), "leftX") + 4, field(page(editor), "listTop") + ROW + 4);
        assertEquals(savedConfig().bindings().get(1).bindingId(), serverMenu.frequencyBindingId());
        assertTrue(editor.frequencySlotStack(0).isEmpty());

        // Deleting the second binding takes its rule and its stock query along.
        click(editor, field(page(editor), "deleteIconX") + 4, field(page(editor), "deleteIconY") + 4);
        host.tick(30);
        AfnHousekeeperConfig saved = savedConfig();
        assertEquals(List.of("Door"), saved.bindings().stream().map(ChannelBinding::alias).toList());
        assertTrue(saved.triggerRules().isEmpty());
        assertTrue(saved.stockQueryProfiles().isEmpty());

        // Renamed and left with Escape before the auto-save runs, the binding is still saved.
        click(editor, field(page(editor), "aliasX") + 2, field(page(editor), "nameRowY") + 6);
        type(editor, "s");
        editor.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        editor.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        host.tick(2);
        assertTrue(Minecraft.getInstance().screen instanceof StewardOverviewScreen);
        assertEquals("Doors", savedConfig().bindings().getFirst().alias());
    }

    /** Boards whose long names make the save too large are counted, so the draft is not sent. */
    @Test
    void boardsTooLargeToSaveAreNotSent() throws ReflectiveOperationException {
        host = Launcher.start(tempDir.resolve("world"));
        ItemStack board = new ItemStack(Items.FREQUENCY_BOARD);
        // A 30,000-character name. Two bindings with two copies each put four such boards in the
        // draft, which is more than the save accepts.
        board.set(DataComponents.CUSTOM_NAME, Component.literal("门".repeat(30000)));
        host.player().getInventory().add(board);
        AfnHousekeeperScreen editor = openEditor();
        Slot boardSlot = editor.getMenu().slots.stream()
                .filter(slot -> AFNChannelApi.isFrequencyBoard(slot.getItem())).findFirst().orElseThrow();
        click(editor, editor.panelLeft() + boardSlot.x + 8, editor.panelTop() + boardSlot.y + 8);
        for (int i = 0; i < 2; i++) {
            click(editor, field(page(editor), "leftX") + 4, field(page(editor), "addButtonY") + 4);
            int[] cellOne = frequencyCell(editor, 0);
            int[] cellTwo = frequencyCell(editor, 1);
            click(editor, cellOne[0], cellOne[1]);
            click(editor, cellTwo[0], cellTwo[1]);
        }
        host.tick(30);
        assertEquals("配置内容过多，请精简后重试", editor.pageStatusText().getString());
        assertEquals(List.of(), savedConfig().bindings());
    }

    private AfnHousekeeperScreen openEditor() {
        // The buffer carries the maid's entity id. The client first shows the overview screen, and
        // its "Open full editor" button leads to the editor.
        host.player().openMenu(AfnHousekeeperMenu.provider(host.maid()), buf -> buf.writeInt(host.maid().getId()));
        host.tick(2);
        Screen overview = Minecraft.getInstance().screen;
        assertTrue(overview instanceof StewardOverviewScreen, String.valueOf(overview));
        AbstractWidget open = overview.children().stream()
                .filter(child -> child instanceof AbstractWidget widget
                        && widget.getMessage().getString().equals("Open full editor"))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow();
        clickWidget(overview, open);
        host.tick(2);
        AfnHousekeeperScreen editor = (AfnHousekeeperScreen) Minecraft.getInstance().screen;
        assertTrue(editor.canEdit());
        return editor;
    }

    private AfnHousekeeperConfig savedConfig() {
        return AfnMaidConfigSavedData.get(host.server()).getByMaid(host.maid().getUUID()).orElseThrow().config();
    }

    private static ChannelConfigPage page(AfnHousekeeperScreen editor) {
        return (ChannelConfigPage) editor.page();
    }

    /**
     * Scans every pixel for the first whose centre maps to the requested cell and returns a point
     * 8 pixels right and down from it, so the click lands inside the cell. Throws AssertionError
     * when no pixel matches.
     */
    private static int[] frequencyCell(AfnHousekeeperScreen editor, int index) {
        for (int y = 0; y < editor.height; y++) {
            for (int x = 0; x < editor.width; x++) {
                if (page(editor).frequencyCellIndexAt(x + 0.5, y + 0.5) == index) {
                    return new int[] {x + 8, y + 8};
                }
            }
        }
        throw new AssertionError("No frequency cell " + index);
    }

    private static AfnToggleButton toggle(Screen screen, String label) {
        return screen.children().stream()
                .filter(child -> child instanceof AfnToggleButton button
                        && button.getMessage().getString().startsWith(label))
                .map(AfnToggleButton.class::cast).findFirst().orElseThrow();
    }

    private static GuiEventListener child(Screen screen, Class<?> type) {
        return screen.children().stream().filter(type::isInstance).findFirst().orElseThrow();
    }

    private static void clickWidget(Screen screen, AbstractWidget widget) {
        assertNotNull(widget);
        click(screen, widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2);
    }

    /**
     * Press and release at the same point with button 0, so widgets that act on release also
     * respond.
     */
    private static void click(Screen screen, double x, double y) {
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    private static void type(Screen screen, String text) {
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
    }

    /**
     * Unboxes the field's value; a field that is not an Integer throws ClassCastException.
     */
    private static int field(Object owner, String name) throws ReflectiveOperationException {
        return (Integer) value(owner, name);
    }

    /** A private field of the page or screen (positions and widgets the page keeps to itself). */
    private static Object value(Object owner, String name) throws ReflectiveOperationException {
        // Walks up from the runtime class, so fields declared in a superclass of the page or
        // screen are found too.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException next) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
