/*
 * Drives the Reminders canvas of the full editor with real mouse and keyboard events. It builds a
 * seven-node graph, fills in node fields and runs delete, undo and redo. It then checks that the
 * auto-save turned the canvas into one trigger rule, and that reopening the editor shows the same
 * graph. Helpers convert canvas world coordinates to screen coordinates from the page's pan and
 * zoom, and reach the page's private state (nodeById, editors, targetMenuX/Y) through reflection.
 * Every helper reads the current screen again, so the canvas helpers only work while the editor is
 * open on the Reminders page.
 */
package com.daltedex.maid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.maid.config.CanvasGraph;
import com.daltedex.maid.config.ChannelBinding;
import com.daltedex.maid.config.TriggerBehavior;
import com.daltedex.maid.config.TriggerRule;
import com.daltedex.maid.data.AfnMaidConfigSavedData;
import com.daltedex.maid.menu.AfnHousekeeperMenu;
import com.daltedex.maid.text.StewardText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import standin.Launcher;

/**
 * The Reminders canvas of the full editor, driven with the mouse and keyboard as a player
 * would, saved into the maid's rules and read back after the editor is opened again.
 */
class ReminderCanvasPageTest {
    /**
     * JUnit creates this directory for each test; the world and any files the game writes live
     * under it.
     */
    @TempDir
    Path tempDir;
    private Launcher host;

    @AfterEach
    void stop() {
        // The host stays null if Launcher.start threw, so teardown skips it instead of adding a
        // second failure.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    void canvasGraphIsSavedIntoTheRulesAndReloads() throws Exception {
        host = Launcher.start(tempDir.resolve("world"));
        openEditor();
        // Channels page: one binding (read, write and clear allowed by default), auto-saved.
        AfnHousekeeperScreen editor = editor();
        // Clicks 5 pixels inside a spot at (contentX + 6, panelBodyBottom − 16) on the channels
        // page; the next assertion shows this added exactly one binding to the draft.
        click(editor.contentX() + 6 + 5, editor.panelBodyBottom() - 16 + 5, 0);
        assertEquals(1, editor.draft().bindings().size());
        host.tick(30);
        pressButton(Component.translatable("gui.touhou_little_maid_afn.reminders").getString());

        // Arguments are palette category, row inside that category, then the world point; nodes
        // sit 500 world units apart on two rows (y 10 and y 220), so none overlap and each has an
        // empty spot to right-click.
        String event = addNode(0, 1, 0, 10);          // Events > channel activated
        String ifNode = addNode(2, 5, 500, 10);       // Logic > if
        String notify = addNode(1, 1, 1000, 10);      // Actions > notify
        String wait = addNode(2, 1, 1500, 10);        // Logic > wait
        String clear = addNode(1, 4, 2000, 10);       // Actions > clear channel
        String time = addNode(0, 2, 500, 220);        // Events > game time
        String activate = addNode(1, 3, 1000, 220);   // Actions > activate channel
        // Keys are prefixed by kind: the first event node gets "$event:", while the second event
        // node (game time) gets "$eventnode:", and logic nodes get "$logic:".
        assertTrue(event.startsWith("$event:") && time.startsWith("$eventnode:") && ifNode.startsWith("$logic:"));

        // The wires form one chain from the channel event through the if node; the time event
        // joins it by feeding the same activate node as the if's false branch.
        wire(event, "out", ifNode);
        wire(ifNode, "true", notify);
        wire(ifNode, "false", activate);
        wire(notify, "out", wait);
        wire(wait, "out", clear);
        wire(time, "out", activate);

        // Fields: trigger mode (rising -> falling), cooldown, if condition, notify text, wait ticks,
        // time preset (noon -> night), activate and clear targets picked from their dropdowns.
        show(event);
        // One press moves the trigger mode from rising to falling; the saved rule is later
        // expected to be FALLING.
        pressWidget(widgets(event).button);
        // typeInto selects all text before typing, so "120" replaces whatever default the cooldown
        // field held.
        typeInto(widgets(event).one, "120");
        show(ifNode);
        typeInto(widgets(ifNode).multi, "true");
        show(notify);
        typeInto(widgets(notify).multi, "Mail arrived");
        show(wait);
        typeInto(widgets(wait).one, "40");
        show(time);
        // One press moves the time preset from noon to night, saved later as "NIGHT".
        pressWidget(widgets(time).button);
        show(activate);
        pressWidget(widgets(activate).dropArrow);
        // Row 0 of the dropdown is "none", so row 1 is the first and only binding; both activate
        // and clear end up targeting it.
        pickTargetRow(1);
        show(clear);
        pressWidget(widgets(clear).dropArrow);
        pickTargetRow(1);

        // Delete the clear-channel node, undo, redo, undo: it comes back with its wire.
        clickHeader(clear);
        mc().keyboardHandler.keyPress(GLFW.GLFW_KEY_DELETE, 0, 0);
        // draftHas needs the behavior, the canvas node and at least one incoming wire, so true
        // after undo means the wire from the wait node came back too.
        assertFalse(draftHas(clear));
        mc().keyboardHandler.keyPress(GLFW.GLFW_KEY_Z, 0, GLFW.GLFW_MOD_CONTROL);
        assertTrue(draftHas(clear));
        mc().keyboardHandler.keyPress(GLFW.GLFW_KEY_Y, 0, GLFW.GLFW_MOD_CONTROL);
        assertFalse(draftHas(clear));
        mc().keyboardHandler.keyPress(GLFW.GLFW_KEY_Z, 0, GLFW.GLFW_MOD_CONTROL);
        assertTrue(draftHas(clear));

        host.tick(30); // auto-save
        // Reads the server's saved data by the maid's UUID; orElseThrow fails the test if the
        // auto-save never stored a record.
        var config = AfnMaidConfigSavedData.get(host.server()).getByMaid(host.maid().getUUID()).orElseThrow().config();
        ChannelBinding binding = config.bindings().getFirst();
        TriggerRule rule = config.triggerRules().getFirst();
        // Both event nodes and all actions land in one rule, whose input is the single binding.
        assertEquals(1, config.triggerRules().size());
        assertEquals(binding.bindingId(), rule.inputBindingId());
        assertEquals(TriggerRule.ConditionType.FALLING, rule.condition().type());
        // The cooldown is stored as text, so the typed "120" comes back unchanged.
        assertEquals("120", rule.cooldownTicks());
        // Collectors.toMap throws on a duplicate key, so this also checks that each behavior type
        // appears once.
        Map<TriggerBehavior.Type, TriggerBehavior> behaviors = rule.behaviors().stream()
                .collect(Collectors.toMap(TriggerBehavior::type, b -> b));
        assertEquals(Set.of(TriggerBehavior.Type.NOTIFY, TriggerBehavior.Type.ACTIVATE_CHANNEL,
                TriggerBehavior.Type.CLEAR_CHANNEL), behaviors.keySet());
        assertEquals("Mail arrived", behaviors.get(TriggerBehavior.Type.NOTIFY).content());
        assertEquals(binding.bindingId(), behaviors.get(TriggerBehavior.Type.ACTIVATE_CHANNEL).targetBindingId().orElseThrow());
        assertEquals(binding.bindingId(), behaviors.get(TriggerBehavior.Type.CLEAR_CHANNEL).targetBindingId().orElseThrow());
        // The rule's logicGraph holds the serialized canvas; edges are compared as "from>port>to"
        // strings in a set, so their order does not matter.
        CanvasGraph saved = CanvasGraph.parse(rule.logicGraph());
        assertEquals(Set.of(event + ">out>" + ifNode, ifNode + ">true>" + notify, ifNode + ">false>" + activate,
                notify + ">out>" + wait, wait + ">out>" + clear, time + ">out>" + activate),
                saved.edges().stream().map(e -> e.from() + ">" + e.fromPort() + ">" + e.to()).collect(Collectors.toSet()));
        assertEquals(Optional.of("true"), saved.configString(ifNode, "expression"));
        // The wait node's tick count is stored under the config key "iterations".
        assertEquals(Optional.of("40"), saved.configString(wait, "iterations"));
        assertEquals(Optional.of("NIGHT"), saved.configString(time, "timeMode"));

        // Reopen the editor (Escape to the overview, open it again): the canvas shows the same graph.
        mc().keyboardHandler.keyPress(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        host.tick(5);
        pressButton(StewardText.text("ui.open_full_editor"));
        host.tick(5);
        pressButton(Component.translatable("gui.touhou_little_maid_afn.reminders").getString());
        // The event node's channel dropdown shows the binding's alias, not its id.
        assertEquals(binding.alias(), widgets(event).dropText.getValue());
        assertEquals(StewardText.text("workflow.trigger_falling"), widgets(event).button.getMessage().getString());
        assertEquals("120", widgets(event).one.getValue());
        assertEquals("true", widgets(ifNode).multi.getValue());
        assertEquals("Mail arrived", widgets(notify).multi.getValue());
        assertEquals("40", widgets(wait).one.getValue());
        assertEquals(binding.alias(), widgets(activate).dropText.getValue());
        assertEquals(binding.alias(), widgets(clear).dropText.getValue());
        clickHeader(event); // a click that moves nothing writes the loaded canvas back into the rule
        CanvasGraph reloaded = CanvasGraph.parse(editor().draft().triggers().getFirst().logicGraph());
        // Equal nodes and edges after the rewrite mean the load-then-save round trip kept
        // positions and configs.
        assertEquals(saved.nodes(), reloaded.nodes());
        assertEquals(saved.edges(), reloaded.edges());
    }

    // ---- driving the screens ----

    private void openEditor() {
        // The extra-data writer puts the maid's entity id into the menu-opening packet.
        host.player().openMenu(AfnHousekeeperMenu.provider(host.maid()), buf -> buf.writeInt(host.maid().getId()));
        // Five ticks let the menu open and the overview screen appear before its button is
        // searched for.
        host.tick(5);
        pressButton(StewardText.text("ui.open_full_editor"));
        host.tick(5);
        assertTrue(editor().canEdit(), "the editor loaded an editable snapshot");
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static AfnHousekeeperScreen editor() {
        // assertInstanceOf returns the cast screen, so every caller fails early if another screen
        // is showing.
        return assertInstanceOf(AfnHousekeeperScreen.class, mc().screen);
    }

    private static ReminderCanvasPage page() {
        return assertInstanceOf(ReminderCanvasPage.class, editor().page());
    }

    /**
     * Press and release at the same point, with no drag in between, so widgets see a plain click.
     */
    private static void click(double x, double y, int button) {
        Screen screen = mc().screen;
        screen.mouseClicked(x, y, button);
        screen.mouseReleased(x, y, button);
    }

    private static void pressButton(String label) {
        for (GuiEventListener child : mc().screen.children()) {
            // Hidden widgets are skipped, so a button with the same label on another page is never
            // hit; the first visible match is clicked at its centre.
            if (child instanceof AbstractWidget widget && widget.visible
                    && label.equals(widget.getMessage().getString())) {
                click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
                return;
            }
        }
        throw new AssertionError("No button " + label);
    }

    private static void render() {
        // Draws one frame with the mouse at (0, 0); pan and addNode call it after their input.
        mc().screen.render(new GuiGraphics(), 0, 0, 0F);
    }

    /** Middle-drags the view by (dx, dy), holding still before the release so no flick remains. */
    private static void pan(double dx, double dy) {
        ReminderCanvasPage page = page();
        // The drag starts 40 pixels right of the canvas's left edge and 30 above its bottom, away
        // from the top-left corner where addNode and show place nodes.
        double x = page.canvasX() + 40;
        double y = page.canvasY() + page.canvasHeight() - 30;
        Screen screen = mc().screen;
        screen.mouseClicked(x, y, 2);
        // Button 2 is the middle button; the second drag with zero delta is the "holding still"
        // step, so the release carries no movement.
        screen.mouseDragged(x + dx, y + dy, 2, dx, dy);
        screen.mouseDragged(x + dx, y + dy, 2, 0, 0);
        screen.mouseReleased(x + dx, y + dy, 2);
        render();
    }

    /** Pans so the world point lands at the screen point. */
    private static void panTo(double worldX, double worldY, double screenX, double screenY) {
        ReminderCanvasPage page = page();
        // A world point is drawn at canvasX + panX + worldX·zoom, so the pan needed is the target
        // minus that; with canvasX 100, panX 0, zoom 1, worldX 500 and a target of 120, dx = 120 −
        // 600 = −480.
        pan(screenX - (page.canvasX() + page.viewPanX() + worldX * page.viewZoom()),
                screenY - (page.canvasY() + page.viewPanY() + worldY * page.viewZoom()));
    }

    /** Right-clicks the empty canvas at the world point, opens a palette category and picks a row. */
    private static String addNode(int category, int row, double worldX, double worldY) {
        // The world point is moved under a screen point 20 pixels inside the canvas corner, so the
        // right-click there opens the palette at that point.
        double sx = page().canvasX() + 20;
        double sy = page().canvasY() + 20;
        panTo(worldX, worldY, sx, sy);
        click(sx, sy, 1);
        // Palette rows are 14 pixels high and clicks land at a row's middle (+7); categories start
        // one row down, so category 2 is clicked at sy + 49 and then row 5 at sy + 77.
        click(sx + 10, sy + (category + 1) * 14 + 7, 0);
        click(sx + 10, sy + row * 14 + 7, 0);
        render();
        // The new node is selected once it is created, so the selection's key is the new node's
        // key.
        return page().selectedKey();
    }

    private static ReminderCanvasPage.NodeView view(String id) throws Exception {
        // nodeById is private and returns null for an unknown key, which is turned into a clear
        // assertion failure.
        Method nodeById = ReminderCanvasPage.class.getDeclaredMethod("nodeById", String.class);
        nodeById.setAccessible(true);
        ReminderCanvasPage.NodeView view = (ReminderCanvasPage.NodeView) nodeById.invoke(page(), id);
        if (view == null) {
            throw new AssertionError("No node " + id);
        }
        return view;
    }

    private static CanvasEditors.NodeWidgets widgets(String id) throws Exception {
        // The page's private editors object holds each node's field widgets, looked up by node
        // key.
        Field editors = ReminderCanvasPage.class.getDeclaredField("editors");
        editors.setAccessible(true);
        return ((CanvasEditors) editors.get(page())).of(id);
    }

    /** Drags a wire from the output port of one node to the input port of another. */
    private static void wire(String from, String port, String to) throws Exception {
        ReminderCanvasPage.NodeView a = view(from);
        ReminderCanvasPage.NodeView b = view(to);
        // Output ports sit on a node's right edge at outputY(port) and the input port on its left
        // edge at inputY(); all values are world coordinates.
        double ax = a.x + a.width, ay = a.y + a.outputY(port);
        double bx = b.x, by = b.y + b.inputY();
        ReminderCanvasPage page = page();
        // Centring the midpoint of the two ports keeps both on screen before the drag.
        panTo((ax + bx) / 2, (ay + by) / 2, page.canvasX() + page.canvasWidth() / 2.0,
                page.canvasY() + page.canvasHeight() / 2.0);
        page = page();
        Screen screen = mc().screen;
        // viewX/viewY convert the world ports to screen points under the new pan.
        double sx = page.viewX(ax), sy = page.viewY(ay), tx = page.viewX(bx), ty = page.viewY(by);
        screen.mouseClicked(sx, sy, 0);
        // One drag event straight to the input port, then the release there, completes the wire.
        screen.mouseDragged(tx, ty, 0, tx - sx, ty - sy);
        screen.mouseReleased(tx, ty, 0);
    }

    /** Pans so the node's top-left corner sits near the canvas's top-left corner. */
    private static void show(String id) throws Exception {
        ReminderCanvasPage.NodeView n = view(id);
        // Placing the corner 10 pixels in keeps the node's field widgets on the visible canvas
        // before they are clicked.
        panTo(n.x, n.y, page().canvasX() + 10, page().canvasY() + 10);
    }

    private static void pressWidget(AbstractWidget widget) {
        ReminderCanvasPage page = page();
        // Node widgets keep world coordinates, so their centre goes through viewX/viewY, unlike
        // pressButton, which clicks screen coordinates directly.
        click(page.viewX(widget.getX() + widget.getWidth() / 2.0), page.viewY(widget.getY() + widget.getHeight() / 2.0), 0);
    }

    /** Clicks a row of the open send-binding dropdown (row 0 is "none"). */
    private static void pickTargetRow(int row) throws Exception {
        // The page stores the open dropdown's origin in private fields; rows are 14 high, with
        // clicks at a row's middle.
        Field menuX = ReminderCanvasPage.class.getDeclaredField("targetMenuX");
        Field menuY = ReminderCanvasPage.class.getDeclaredField("targetMenuY");
        menuX.setAccessible(true);
        menuY.setAccessible(true);
        click(menuX.getInt(page()) + 10, menuY.getInt(page()) + row * 14 + 7, 0);
    }

    /** Clicks a node's title strip, which selects it (and writes the canvas back into the rules). */
    private static void clickHeader(String id) throws Exception {
        show(id);
        ReminderCanvasPage.NodeView n = view(id);
        // (20, 8) in world units lies inside the node's title strip, clear of its ports and
        // fields.
        click(page().viewX(n.x + 20), page().viewY(n.y + 8), 0);
    }

    private static boolean draftHas(String behaviorKey) {
        // Only the first trigger rule is checked; this test builds exactly one.
        var rule = editor().draft().triggers().getFirst();
        return rule.behaviors().stream().anyMatch(b -> b.key().equals(behaviorKey))
                && CanvasGraph.parse(rule.logicGraph()).node(behaviorKey).isPresent()
                && !CanvasGraph.parse(rule.logicGraph()).incoming(behaviorKey).isEmpty();
    }

    private static void typeInto(AbstractWidget widget, String text) {
        pressWidget(widget);
        // Ctrl+A selects the field's existing text, so the typed text replaces it.
        mc().keyboardHandler.keyPress(GLFW.GLFW_KEY_A, 0, GLFW.GLFW_MOD_CONTROL);
        mc().keyboardHandler.type(text);
    }
}
