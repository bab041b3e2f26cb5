/*
 * Builds and manages the editing widgets drawn inside reminder-graph nodes: single-line boxes,
 * multi-line editors, cycle buttons and dropdown arrows, one group per node id. createAll walks
 * the trigger rules with their behaviours, then the event nodes, then the logic nodes. Each create
 * method picks widgets by node kind and wires responders that write edited text back into the
 * draft objects, then mark the graph touched and the screen dirty. reposition maps every group
 * onto its node view on each layout pass. The nested CanvasEditBox and CanvasButton draw only in
 * the page's manual pass and convert screen mouse coordinates into canvas space, so hover, clicks
 * and drags still line up under pan and zoom.
 */
package com.daltedex.maid.client;

import com.daltedex.maid.config.ChannelTriggerMode;
import com.daltedex.maid.config.MaidStateCondition;
import com.daltedex.maid.config.TriggerBehavior;
import com.daltedex.maid.network.AfnHousekeeperDraft;
import com.daltedex.maid.text.StewardText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Owns the widget groups for one canvas page, and every widget it builds is registered on the
 * screen through addPageWidget. Node objects are edited in place by the responders, so the groups
 * must be rebuilt (clear, then createAll) whenever the node set or a node's mode changes.
 */
final class CanvasEditors {
    private final ReminderCanvasPage page;
    private final AfnHousekeeperScreen screen;
    /**
     * Groups are keyed by node id. Insertion order is kept, so mouse dispatch checks groups in
     * creation order: rules and behaviours first, then event nodes, then logic nodes. A repeated
     * id replaces the earlier group in the map, but the earlier widgets stay registered on the
     * screen.
     */
    private final Map<String, NodeWidgets> widgets = new LinkedHashMap<>();

    CanvasEditors(ReminderCanvasPage page, AfnHousekeeperScreen screen) {
        this.page = page;
        this.screen = screen;
    }

    /**
     * Only forgets the groups in this map. Nothing here removes widgets from the screen, so
     * callers rebuilding the page must take care of that themselves.
     */
    void clear() { widgets.clear(); }
    NodeWidgets of(String id) { return widgets.get(id); }
    /**
     * Drags are forwarded only while the screen has a focused element, because each group acts
     * only on its own focused box. The first group that reports the drag as handled stops the
     * loop.
     */
    boolean mouseDragged(double mx, double my, int mb, double dx, double dy) {
        if (screen.getFocused() == null) return false;
        for (NodeWidgets w : widgets.values())
            if (w.mouseDragged(mx, my, mb, dx, dy)) return true;
        return false;
    }
    /**
     * Release follows the same focus gate and first-handler-wins order as dragging, so a release
     * ends the drag in the same group that received it.
     */
    boolean mouseReleased(double mx, double my, int mb) {
        if (screen.getFocused() == null) return false;
        for (NodeWidgets w : widgets.values())
            if (w.mouseReleased(mx, my, mb)) return true;
        return false;
    }
    /**
     * Returns the live map, not a copy, so callers iterating it see groups added or removed later.
     */
    Map<String, NodeWidgets> all() { return widgets; }
    /**
     * Each rule's event widgets are created before its behaviours. Null behaviour entries are
     * skipped. The standalone event nodes and the logic nodes follow, so their groups come last in
     * dispatch order.
     */
    void createAll(List<AfnHousekeeperDraft.TriggerRule> rules, List<ReminderCanvasPage.EventNode> eventNodes,
                   List<ReminderCanvasPage.LogicNode> logic) {
        for (AfnHousekeeperDraft.TriggerRule rule : rules) {
            createEvent(rule);
            for (AfnHousekeeperDraft.Behavior behavior : rule.behaviors()) {
                if (behavior != null) {
                    createBehavior(behavior);
                }
            }
        }
        for (ReminderCanvasPage.EventNode node : eventNodes) {
            createEventNode(node);
        }
        for (ReminderCanvasPage.LogicNode node : logic) {
            createLogic(node);
        }
    }

    /**
     * Chooses the widgets for a standalone event node from its kind. Every threshold or radius box
     * strips surrounding whitespace before storing. Kinds without a case get an empty group, which
     * still occupies the map slot for reposition.
     */
    void createEventNode(ReminderCanvasPage.EventNode node) {
        NodeWidgets w = new NodeWidgets(node.id);
        switch (node.kind) {
            case TIME -> {
                w.button = canvasFramedButton(152, 15, StewardText.text("ui.time") + page.timeModeLabel(node), () -> {
                    // The custom-time flag is captured before cycling. Entering or leaving custom
                    // mode adds or removes the ticks box, which can only happen by persisting and
                    // rebuilding the page; otherwise only the button label is updated in place.
                    boolean oldCustom = node.customTime();
                    ReminderCanvasPage.cycleTimeMode(node);
                    // The lambda reads w.button lazily, since that field is assigned only after
                    // canvasFramedButton returns.
                    if (w.button != null)
                        w.button.setMessage(Component.literal(StewardText.text("ui.time") + page.timeModeLabel(node)));
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                    if (oldCustom != node.customTime()) {
                        page.persistGraph();
                        page.stewardScreen().refreshPage();
                    }
                });
                w.button.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.click_to_cycle_day_1000_noon_6000"))));
                // The ticks box exists only while the node is in custom mode. Switching modes
                // rebuilds the group through refreshPage, so this check runs again on the next
                // build.
                if (node.customTime()) {
                    // Passing true selects output-expression highlighting through the boolean
                    // overload.
                    w.one = canvasEditBox(node.timeTicks, 32, StewardText.component("ui.game_time_in_ticks"), v -> {
                        node.timeTicks = v.strip();
                        page.markGraphTouched();
                        page.stewardScreen().markDirty();
                    }, true);
                    w.one.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.game_time_0_24000_ticks_accepts_day"))));
                }
            }
            case LOCATION -> {
                // The owning group is passed in so canvasMultiLine can record its limit, hint,
                // responder and chosen width on it. The location text is stored unstripped, unlike
                // the single-line fields.
                w.multi = canvasMultiLine(w, node.location, 128, 214, StewardText.component("ui.center_coordinates_x_y_z"), v -> {
                    node.location = v;
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                });
                // canvasMultiLine as written always returns a box; the null check only guards the
                // tooltip call.
                if (w.multi != null) w.multi.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.trigger_center_as_x_y_z_each"))));

                // The location node keeps its radius in the first slot. place then lays it out
                // with the generic rule for one.
                w.one = canvasEditBox(node.radius, 32, StewardText.component("ui.radius"), v -> {
                    node.radius = v.strip();
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                }, true);
                w.one.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.trigger_radius_in_blocks_around_the_center"))));
            }
            case OWNER_HURT -> {
                w.one = canvasEditBox(node.threshold, 32, StewardText.component("ui.damage_threshold"), v -> {
                    node.threshold = v.strip();
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                }, true);
                w.one.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.trigger_when_the_owner_takes_this_much"))));
            }
            case OWNER_HUNGER -> {
                w.one = canvasEditBox(node.threshold, 32, StewardText.component("ui.hunger"), v -> {
                    node.threshold = v.strip();
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                }, true);
                w.one.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.trigger_when_owner_hunger_falls_to_this"))));
            }
            case OWNER_LOW_HEALTH -> {
                w.one = canvasEditBox(node.threshold, 32, StewardText.component("ui.health"), v -> {
                    node.threshold = v.strip();
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                }, true);
                w.one.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.trigger_when_owner_health_falls_to_this"))));
            }
            case MAID_NEARBY -> {
                // MAID_NEARBY reuses the radius field and the same layout slot as LOCATION, but it
                // has no centre editor.
                w.one = canvasEditBox(node.radius, 32, StewardText.component("ui.radius"), v -> {
                    node.radius = v.strip();
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                }, true);
                w.one.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.trigger_when_another_maid_enters_this_radius"))));
            }
            default -> {
            }
        }
        // The group is registered even when the kind produced no widgets, so reposition can still
        // find and hide it.
        widgets.put(node.id, w);
    }

    /**
     * Builds the editors for a rule's trigger event: the listening channel (text plus dropdown),
     * the trigger-mode cycle button, a cooldown box and the optional value condition. The id comes
     * from eventId so it matches the node view that reposition looks up.
     */
    void createEvent(AfnHousekeeperDraft.TriggerRule rule) {
        String id = ReminderCanvasPage.eventId(rule);
        NodeWidgets w = new NodeWidgets(id);
        // The box shows the binding's display text, and typed text is turned back into a binding
        // key by resolveBindingText.
        w.dropText = canvasEditBox(page.bindingDisplayText(rule.inputBindingKey()), 64, StewardText.component("ui.listen_to_channel"), v -> {
            rule.setInputBindingKey(page.resolveBindingText(v));
            page.markGraphTouched();
            page.stewardScreen().markDirty();
        }, CanvasEditBox.HIGHLIGHT_OUTPUT);
        // The tooltip is built once from the label at creation time and is not updated as the user
        // types; a rebuild refreshes it.
        w.dropText.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.listening_channel") + page.bindingLabel(rule) + StewardText.text("ui.enter_a_channel_name_key_or_expression"))));
        // Opens the page's binding menu for this rule. The event id lets the menu tie its choice
        // back to this node.
        w.dropArrow = canvasDropdownButton(16, 15, "▼", () -> page.openMonitorBindingMenu(rule, id));
        w.dropArrow.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.choose_a_listening_channel"))));
        w.button = canvasFramedButton(220, 16, triggerLabel(rule), () -> {
            // An unrecognised or missing condition yields an empty Optional, so the first click
            // sets RISING. A known mode advances to its next mode.
            ChannelTriggerMode nextMode = ChannelTriggerMode.parse(rule.condition())
                    .map(ChannelTriggerMode::next).orElse(ChannelTriggerMode.RISING);
            // The condition is stored as the lowercase enum name of the mode's condition type.
            // Locale.ROOT keeps the lowercasing independent of the user's locale, for example the
            // Turkish dotted and dotless i.
            rule.setCondition(nextMode.conditionType().name().toLowerCase(Locale.ROOT));
            w.button.setMessage(Component.literal(triggerLabel(rule)));
            page.markGraphTouched();
            page.stewardScreen().markDirty();
        });
        w.one = canvasEditBox(rule.cooldownTicks(), 64, StewardText.component("ui.minimum_interval_in_ticks"), v -> {
            rule.setCooldownTicks(v.strip());
            page.markGraphTouched();
            page.stewardScreen().markDirty();
        }, true);
        w.one.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.minimum_ticks_between_activations_of_the_same"))));

        // This is created after dropArrow and button on purpose: canvasMultiLine widens the editor
        // to fit the widest of those button labels.
        w.multi = canvasMultiLine(w, rule.valueCondition(), 1024, 270, StewardText.component("ui.trigger_condition_may_be_blank"), v -> {
            rule.setValueCondition(v);
            page.markGraphTouched();
            page.stewardScreen().markDirty();
        });
        if (w.multi != null) {
            // The value condition uses condition highlighting, not output highlighting, matching
            // the condition-expression fields in createLogic.
            w.multi.setConditionHighlight(true);
            w.multi.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.blank_accepts_any_incoming_message_otherwise_the"))));
        }
        widgets.put(id, w);
    }

    /**
     * A condition that does not parse as a channel mode is shown with the generic
     * existing-condition label. It stays untouched until the button is clicked, which replaces it
     * with RISING.
     */
    private static String triggerLabel(AfnHousekeeperDraft.TriggerRule rule) {
        return ChannelTriggerMode.parse(rule.condition())
                .map(mode -> StewardText.text(mode.labelKey()))
                .orElse(StewardText.text("workflow.existing_condition"));
    }

    /**
     * Chooses widgets for one behaviour from its type, keyed by the behaviour's key. Single-line
     * values are stripped before storing. Multi-line content is stored as typed.
     */
    void createBehavior(AfnHousekeeperDraft.Behavior b) {
        NodeWidgets w = new NodeWidgets(b.key());
        switch (b.type()) {
            case NOTIFY, INTELLIGENT_REMINDER -> {
                // Both text behaviours allow 2048 characters. NOTIFY starts from a base width of
                // 258 and the smart prompt from 300, and either can grow with the text.
                w.multi = canvasMultiLine(w, b.content(), 2048, b.type() == AfnHousekeeperDraft.Behavior.Type.NOTIFY ? 258 : 300,
                        Component.literal(b.type() == AfnHousekeeperDraft.Behavior.Type.NOTIFY ? StewardText.text("ui.notification_text") : StewardText.text("ui.smart_notification_prompt")), v -> {
                            b.setContent(v);
                            page.markGraphTouched();
                            page.stewardScreen().markDirty();
                        });
                if (w.multi != null) {
                    w.multi.setSyntaxHighlight(true);
                    w.multi.setTooltip(Tooltip.create(Component.literal(b.type() == AfnHousekeeperDraft.Behavior.Type.NOTIFY ? StewardText.text("ui.text_for_the_owner_accepts_channel_name") : StewardText.text("ui.tell_the_maid_what_to_do_the"))));
                }
            }
            // CLEAR_CHANNEL only needs a target binding: a text box plus a dropdown, with no
            // content or timing fields.
            case CLEAR_CHANNEL -> {
                w.dropText = canvasEditBox(page.bindingDisplayText(b.targetBindingKey()), 64, StewardText.component("workflow.clear_target"), v -> {
                    b.setTargetBindingKey(page.resolveBindingText(v));
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                }, CanvasEditBox.HIGHLIGHT_OUTPUT);
                w.dropArrow = canvasDropdownButton(16, 15, "▼",
                        () -> page.openTargetBindingMenu(b));
            }
            case ACTIVATE_CHANNEL -> {
                w.dropText = canvasEditBox(page.bindingDisplayText(b.targetBindingKey()), 64, StewardText.component("ui.sending_configuration"), v -> {
                    b.setTargetBindingKey(page.resolveBindingText(v));
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                }, CanvasEditBox.HIGHLIGHT_OUTPUT);
                // As with the event channel, the tooltip captures the target label at build time.
                w.dropText.setTooltip(Tooltip.create(Component.literal(page.targetBindingLabel(b) + StewardText.text("ui.enter_a_channel_name_key_or_expression"))));
                w.dropArrow = canvasDropdownButton(16, 15, "▼", () -> page.openTargetBindingMenu(b));
                w.dropArrow.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.choose_a_sending_channel"))));
                w.multi = canvasMultiLine(w, b.content(), 2048, 286, StewardText.component("ui.content_output_expression"), v -> {
                    b.setContent(v);
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                });
                if (w.multi != null) {
                    w.multi.setSyntaxHighlight(true);
                    w.multi.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.message_content_accepts_afn_output_expressions"))));
                }

                // Duration and strength are placed side by side in place(), using the node view's
                // durationY and strengthY offsets.
                w.two = canvasEditBox(b.durationTicks(), 64, StewardText.component("ui.duration_in_ticks_ee1d8"), v -> {
                    b.setDurationTicks(v.strip());
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                }, true);
                w.two.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.pulse_duration_in_ticks_accepts_and_arithmetic"))));

                w.three = canvasEditBox(b.signalStrength(), 64, StewardText.component("ui.strength"), v -> {
                    b.setSignalStrength(v.strip());
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                }, true);
                w.three.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.signal_strength_0_15_accepts_and_arithmetic"))));
            }
            case WAIT -> {
                w.one = canvasEditBox(b.durationTicks(), 64, StewardText.component("ui.wait_in_ticks"), v -> {
                    b.setDurationTicks(v.strip());
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                }, true);
                w.one.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.wait_1_12000_ticks_20_ticks_1"))));
            }
            // MOVE cycles its target through the button. Which extra fields appear depends on what
            // the current content encodes: a structure name, coordinates, or neither.
            case MOVE -> {
                w.button = canvasFramedButton(152, 15, StewardText.text("ui.target") + page.moveLabel(b), () -> {
                    // Both flags are captured before cycling. The group is rebuilt only when the
                    // set of visible fields changes, because the coordinate and structure boxes
                    // are created only at build time.
                    boolean wasCoords = ReminderCanvasPage.moveShowsCoords(b.content());
                    boolean wasStructure = ReminderCanvasPage.moveShowsStructure(b.content());
                    ReminderCanvasPage.cycleMoveTarget(b);
                    if (w.button != null)
                        w.button.setMessage(Component.literal(StewardText.text("ui.target") + page.moveLabel(b)));
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                    if (wasCoords != ReminderCanvasPage.moveShowsCoords(b.content())
                            || wasStructure != ReminderCanvasPage.moveShowsStructure(b.content())) {
                        page.persistGraph();
                        page.stewardScreen().refreshPage();
                    }
                });
                w.button.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.click_to_cycle_owner_original_position_coordinates"))));
                // Structure mode is checked first, so it wins if both checks would pass. When
                // neither applies, only the cycle button is shown.
                if (ReminderCanvasPage.moveShowsStructure(b.content())) {
                    String structure = TriggerBehavior.parseMoveStructure(b.content());
                    // A content with no parsable structure shows an empty box. Each edit replaces
                    // the whole content with the resolved structure wrapped by
                    // moveStructureContent.
                    w.dropText = canvasEditBox(structure == null ? "" : page.structureDisplayText(structure), 64, StewardText.component("ui.structure_name"), v -> {
                        b.setContent(TriggerBehavior.moveStructureContent(page.resolveStructureText(v)));
                        page.markGraphTouched();
                        page.stewardScreen().markDirty();
                    }, CanvasEditBox.HIGHLIGHT_OUTPUT);
                    w.dropText.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.aeronautics_structure_name_stored_as_a_uuid"))));
                    w.dropArrow = canvasDropdownButton(16, 15, "▼",
                            () -> page.openStructureMenu(b));
                    w.dropArrow.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.choose_a_loaded_aeronautics_structure"))));
                    // The duration is the third slot. place puts it to the right of the structure
                    // name when two is absent.
                    w.three = canvasEditBox(b.durationTicks(), 64, StewardText.component("ui.attempt_duration"), v -> {
                        b.setDurationTicks(v.strip());
                        page.markGraphTouched();
                        page.stewardScreen().markDirty();
                    }, true);
                    w.three.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.attempt_duration_in_ticks_0_keep_trying_33293"))));
                } else if (ReminderCanvasPage.moveShowsCoords(b.content())) {
                    // Each coordinate box re-reads the current content before writing, so the
                    // other coordinate keeps its latest value. For example, if the split gives
                    // {"10","20"}, typing " 15 " in X stores "15,20".
                    String[] parts = TriggerBehavior.splitMovePositionParts(b.content());
                    w.one = canvasEditBox(parts[0], 64, Component.literal("X / ${}"), v -> {
                        String[] cur = TriggerBehavior.splitMovePositionParts(b.content());
                        b.setContent(v.strip() + "," + cur[1]);
                        page.markGraphTouched();
                        page.stewardScreen().markDirty();
                    }, true);
                    w.one.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.target_x_coordinate_accepts_and_arithmetic"))));
                    w.two = canvasEditBox(parts[1], 64, Component.literal("Z / ${}"), v -> {
                        String[] cur = TriggerBehavior.splitMovePositionParts(b.content());
                        b.setContent(cur[0] + "," + v.strip());
                        page.markGraphTouched();
                        page.stewardScreen().markDirty();
                    }, true);
                    w.two.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.target_z_coordinate_accepts_and_arithmetic"))));
                    w.three = canvasEditBox(b.durationTicks(), 64, StewardText.component("ui.attempt_duration"), v -> {
                        b.setDurationTicks(v.strip());
                        page.markGraphTouched();
                        page.stewardScreen().markDirty();
                    }, true);
                    w.three.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.attempt_duration_in_ticks_0_keep_trying_0396f"))));
                }
            }
            case WORK -> {
                // The task id is stored stripped as typed. Unlike binding fields it goes through
                // no resolve step, so the dropdown and manual entry both write raw ids.
                w.dropText = canvasEditBox(b.content(), 64, StewardText.component("ui.task_id"), v -> {
                    b.setContent(v.strip());
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                }, CanvasEditBox.HIGHLIGHT_OUTPUT);
                w.dropText.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.maid_task_type") + page.workLabel(b.content()) + StewardText.text("ui.enter_an_id_or_expression"))));
                w.dropArrow = canvasDropdownButton(16, 15, "▼",
                        () -> page.openWorkMenu(b));
                w.dropArrow.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.choose_a_task_type"))));
                w.one = canvasEditBox(b.durationTicks(), 64, StewardText.component("ui.task_duration_in_ticks"), v -> {
                    b.setDurationTicks(v.strip());
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                }, true);
                w.one.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.task_duration_in_ticks_0_unlimited_accepts"))));
            }
            // Cycling the pose changes no other widgets, so only the label is refreshed and no
            // rebuild is needed.
            case POSE -> {
                w.button = canvasFramedButton(152, 15,
                        StewardText.text("ui.pose") + ReminderCanvasPage.poseLabel(b), () -> {
                            ReminderCanvasPage.cyclePose(b);
                            if (w.button != null)
                                w.button.setMessage(Component.literal(StewardText.text("ui.pose") + ReminderCanvasPage.poseLabel(b)));
                            page.markGraphTouched();
                            page.stewardScreen().markDirty();
                        });
                w.button.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.click_to_cycle_maid_poses"))));
            }
            default -> {
            }
        }
        widgets.put(b.key(), w);
    }

    /**
     * Builds logic-node editors. Several kinds share the iterations field: WAIT keeps its tick
     * count there, FOR and WHILE a count or limit, and WAIT_UNTIL a timeout. Each kind's box sits
     * in the slot that place expects for that type.
     */
    void createLogic(ReminderCanvasPage.LogicNode n) {
        NodeWidgets w = new NodeWidgets(n.id);
        // Every kind except FOR, WAIT and MAID_STATE gets an expression editor.
        if (n.kind != ReminderCanvasPage.LogicKind.FOR && n.kind != ReminderCanvasPage.LogicKind.WAIT
                && n.kind != ReminderCanvasPage.LogicKind.MAID_STATE) {
            w.multi = canvasMultiLine(w, n.expression, 2048, n.kind == ReminderCanvasPage.LogicKind.FOR ? 200 : 290,
                    Component.literal(n.kind == ReminderCanvasPage.LogicKind.CASE ? StewardText.text("ui.match_expression") : StewardText.text("ui.condition_expression")), v -> {
                        n.expression = v;
                        page.markGraphTouched();
                        page.stewardScreen().markDirty();
                    });
            // CASE matches its expression against literal values, so it uses output highlighting.
            // The other conditional kinds use condition highlighting.
            if (w.multi != null && n.kind == ReminderCanvasPage.LogicKind.CASE) {
                w.multi.setSyntaxHighlight(true);
                w.multi.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.follow_the_branch_whose_match_value_equals"))));
            } else if (w.multi != null) {
                w.multi.setConditionHighlight(true);
                w.multi.setTooltip(Tooltip.create(Component.literal(
                        n.kind == ReminderCanvasPage.LogicKind.WHILE ? StewardText.text("ui.repeat_the_loop_body_while_the_condition")
                                : StewardText.text("ui.follow_true_when_the_condition_is_true"))));
            }
        }
        if (n.kind == ReminderCanvasPage.LogicKind.WAIT) {
            // WAIT uses slot one, which place puts at y+40 for WAIT.
            w.one = canvasEditBox(n.iterations, 64, StewardText.component("ui.wait_in_ticks"), v -> {
                n.iterations = v.strip();
                page.markGraphTouched();
                page.stewardScreen().markDirty();
            }, true);
            w.one.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.wait_1_12000_ticks_accepts_and_arithmetic"))));
        }
        if (n.kind == ReminderCanvasPage.LogicKind.FOR || n.kind == ReminderCanvasPage.LogicKind.WHILE) {
            // FOR and WHILE use slot two. For WHILE it is placed below the expression editor; for
            // FOR it sits at y+40.
            w.two = canvasEditBox(n.iterations, 64,
                    Component.literal(n.kind == ReminderCanvasPage.LogicKind.WHILE ? StewardText.text("ui.limit") : StewardText.text("ui.count")), v -> {
                        n.iterations = v.strip();
                        page.markGraphTouched();
                        page.stewardScreen().markDirty();
                    }, true);
            w.two.setTooltip(Tooltip.create(Component.literal(n.kind == ReminderCanvasPage.LogicKind.WHILE
                    ? StewardText.text("ui.loop_limit_1_64_prevents_infinite_loops")
                    : StewardText.text("ui.repeat_count_1_64_accepts_and_arithmetic"))));
        }
        if (n.kind == ReminderCanvasPage.LogicKind.WAIT_UNTIL) {
            w.two = canvasEditBox(n.iterations, 64, StewardText.component("workflow.timeout_ticks"), v -> {
                n.iterations = v.strip();
                page.markGraphTouched();
                page.stewardScreen().markDirty();
            }, true);
        }
        // MAID_STATE uses button for the field selector, dropArrow as the operator cycle button
        // and one for the operand. place gives dropArrow and one a dedicated row for this type.
        if (n.kind == ReminderCanvasPage.LogicKind.MAID_STATE) {
            w.button = canvasFramedButton(220, 16, StewardText.text(n.stateField.labelKey()), () -> {
                // Switching the field resets the operand to the field's default and picks a
                // matching operator: == for SITTING and WORK, >= for EMPTY_SLOTS, <= for the rest.
                // The page is persisted and rebuilt so the operand box and operator button show
                // the new values.
                n.stateField = n.stateField.next();
                n.operand = n.stateField.defaultOperand();
                n.operator = n.stateField == MaidStateCondition.Field.SITTING
                        || n.stateField == MaidStateCondition.Field.WORK
                        ? "==" : n.stateField == MaidStateCondition.Field.EMPTY_SLOTS ? ">=" : "<=";
                page.markGraphTouched(); page.persistGraph(); page.stewardScreen().markDirty();
                page.stewardScreen().refreshPage();
            });
            w.dropArrow = canvasFramedButton(44, 16, n.operator, () -> {
                // SITTING and WORK only allow equality tests. Every other field cycles through all
                // six comparisons.
                List<String> operators = n.stateField == MaidStateCondition.Field.SITTING
                        || n.stateField == MaidStateCondition.Field.WORK ? List.of("==", "!=") : List.of("<=", "<", ">=", ">", "==", "!=");
                // Advances with wraparound. "!=" at index 5 in the six-item list wraps to index 0,
                // "<=". An operator missing from the list gives indexOf -1, which lands on the
                // first entry.
                n.operator = operators.get((operators.indexOf(n.operator) + 1) % operators.size());
                w.dropArrow.setMessage(Component.literal(n.operator));
                page.markGraphTouched(); page.stewardScreen().markDirty();
            });
            // The operand is stored without stripping, up to 128 characters, with output
            // highlighting (value 1).
            w.one = canvasEditBox(n.operand, 128, StewardText.component("workflow.state_operand"), v -> {
                n.operand = v;
                page.markGraphTouched(); page.stewardScreen().markDirty();
            }, CanvasEditBox.HIGHLIGHT_OUTPUT);
        }
        if (n.kind == ReminderCanvasPage.LogicKind.CASE) {
            // At least one box and at most 16 are built. With no cases one empty box appears; with
            // 20 stored cases only the first 16 get editors.
            for (int i = 0; i < Math.min(16, Math.max(1, n.cases.size())); i++) {
                final int index = i;
                EditBox caseBox = canvasEditBox(i < n.cases.size() ? n.cases.get(i) : "", 2048, Component.literal(StewardText.text("ui.match_value") + (i + 1)), v -> {
                    // The single box shown for an empty list writes to index 0, so the list is
                    // padded with empty strings until the index exists.
                    while (n.cases.size() <= index)
                        n.cases.add("");
                    n.cases.set(index, v);
                    page.markGraphTouched();
                    page.stewardScreen().markDirty();
                }, true);
                caseBox.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.follow_case") + (i + 1) + StewardText.text("ui.when_the_expression_equals_this_value"))));
                w.cases.add(caseBox);
            }
            // Case boxes are built only here, so adding one needs a persist and rebuild. The 16
            // cap matches the build loop.
            w.addCase = canvasButton(24, 15, "+", () -> {
                if (n.cases.size() < 16) {
                    n.cases.add("");
                    page.markGraphTouched();
                    page.persistGraph();
                    page.stewardScreen().markDirty();
                    page.stewardScreen().refreshPage();
                }
            });
            // At least one case always remains. onCaseOutletRemoved runs after the removal so the
            // page sees the shortened list when it handles the removed outlet.
            w.removeCase = canvasButton(24, 15, "-", () -> {
                if (n.cases.size() <= 1)
                    return;
                n.cases.remove(n.cases.size() - 1);
                page.onCaseOutletRemoved(n);
                page.markGraphTouched();
                page.persistGraph();
                page.stewardScreen().markDirty();
                page.stewardScreen().refreshPage();
            });
        }
        widgets.put(n.id, w);
    }

    /**
     * Plain single-line box with no highlighting.
     */
    EditBox canvasEditBox(String value, int max, Component hint, Consumer<String> responder) {
        return canvasEditBox(value, max, hint, responder, false);
    }

    /**
     * Maps true to HIGHLIGHT_OUTPUT and false to HIGHLIGHT_NONE.
     */
    EditBox canvasEditBox(String value, int max, Component hint, Consumer<String> responder, boolean syntaxHighlight) {
        return canvasEditBox(value, max, hint, responder, syntaxHighlight ? CanvasEditBox.HIGHLIGHT_OUTPUT : CanvasEditBox.HIGHLIGHT_NONE);
    }

    /**
     * Creates, configures and registers a canvas text box. The max length is never below 32, so a
     * requested 16 becomes 32. A null value shows as empty.
     */
    EditBox canvasEditBox(String value, int max, Component hint, Consumer<String> responder, int highlight) {
        CanvasEditBox box = new CanvasEditBox(hint);
        box.setMaxLength(Math.max(max, 32));
        box.setValue(value == null ? "" : value);
        box.setHint(hint);
        // The caller's responder runs first, then the screen is marked dirty, so every keystroke
        // counts as an unsaved change.
        box.setResponder(text -> {
            responder.accept(text);
            page.stewardScreen().markDirty();
        });
        // Editability is read once at build time. A change in edit permission needs a rebuild to
        // take effect.
        box.setEditable(page.stewardScreen().canEdit());
        box.setHighlight(highlight);
        page.stewardScreen().addPageWidget(box);
        return box;
    }

    /**
     * Records the editor settings on the owning group, then chooses a width from the text and the
     * group's existing buttons. This is why callers create buttons before the multi-line box.
     */
    ViewportMultiLineEditBox canvasMultiLine(NodeWidgets owner, String value, int limit, int baseWidth, Component hint, Consumer<String> responder) {
        owner.multiMaxLength = limit;
        owner.multiHint = hint;
        owner.multiResponder = responder;
        int rightButtonWidth = 0;
        // Each present button needs its label width plus 28 pixels. The widest one sets
        // rightButtonWidth.
        for (Button button : new Button[] {owner.dropArrow, owner.button, owner.addCase}) {
            if (button != null)
                rightButtonWidth = Math.max(rightButtonWidth,
                        page.stewardScreen().uiFont().width(button.getMessage()) + 28);
        }
        int minimumWidth = Math.max(24, baseWidth - 16);
        int requiredWidth = Math.max(page.maxLineWidth(value) + 10, Math.max(24, rightButtonWidth - 16));
        int width = Math.max(minimumWidth, Math.min(404, requiredWidth));
        // Text wraps at 8 px less than the box width, with a starting height of 36. The last four
        // arguments bound the box to the canvas rectangle in screen space.
        ViewportMultiLineEditBox box = new ViewportMultiLineEditBox(page.stewardScreen().uiFont(), 0, 0, width, Math.max(1, width - 8), 36, hint, hint,
                page.canvasX(), page.canvasY(), page.canvasX() + page.canvasWidth(), page.canvasY() + page.canvasHeight());
        box.setCharacterLimit(limit);
        box.setValue(value == null ? "" : value);
        box.setValueListener(text -> {
            responder.accept(text);
            page.stewardScreen().markDirty();
        });
        box.active = page.stewardScreen().canEdit();
        // The screen's normal pass skips this editor. NodeWidgets.render draws it under the canvas
        // pan and zoom transform.
        box.setManualRenderOnly(true);
        // The chosen width is kept on the group for layout code that reads multiWidth.
        owner.multiWidth = width;
        page.stewardScreen().addPageWidget(box);
        return box;
    }

    /**
     * Centred-label button with no field frame, used for the case + and - controls.
     */
    Button canvasButton(int width, int height, String label, Runnable action) {
        CanvasButton button = new CanvasButton(Component.literal(label), ignored -> action.run());
        button.setWidth(width);
        button.setHeight(height);
        button.active = page.stewardScreen().canEdit();
        page.stewardScreen().addPageWidget(button);
        return button;
    }

    /**
     * Field-style button: framed background with a left-aligned label, no arrow.
     */
    Button canvasFramedButton(int width, int height, String label, Runnable action) {
        CanvasButton button = new CanvasButton(Component.literal(label), ignored -> action.run(), true, false);
        button.setWidth(width);
        button.setHeight(height);
        button.active = page.stewardScreen().canEdit();
        page.stewardScreen().addPageWidget(button);
        return button;
    }

    /**
     * The label argument is not displayed; the message is empty and the button draws a small
     * triangle instead.
     */
    Button canvasDropdownButton(int width, int height, String label, Runnable action) {
        CanvasButton button = new CanvasButton(Component.empty(), ignored -> action.run(), true, true);
        button.setWidth(width);
        button.setHeight(height);
        button.active = page.stewardScreen().canEdit();
        page.stewardScreen().addPageWidget(button);
        return button;
    }

    /**
     * Runs on each layout pass. Groups whose node view has disappeared are hidden. The others get
     * visibility from an overlap test and are then laid out.
     */
    void reposition(List<ReminderCanvasPage.NodeView> views) {
        for (var entry : widgets.entrySet()) {
            ReminderCanvasPage.NodeView n = ReminderCanvasPage.findNode(views, entry.getKey());
            NodeWidgets w = entry.getValue();
            if (n == null) {
                w.hide();
                continue;
            }
            // Canvas coordinates are converted into screen pixels so the node can be checked
            // against the canvas viewport.
            int left = page.viewX(n.x), top = page.viewY(n.y), right = left + page.viewLength(n.width),
                    bottom = top + page.viewLength(n.height);
            // A standard rectangle-overlap test. A node spanning screen x 90–130 against a canvas
            // starting at 100 counts as visible, because 130 > 100.
            boolean vis = right > page.canvasX() && bottom > page.canvasY()
                    && left < page.canvasX() + page.canvasWidth() && top < page.canvasY() + page.canvasHeight();
            // Compact nodes and reduced-content mode also hide the editors. place still runs, so
            // each widget receives the false flag.
            w.visible = vis && !n.compact && !page.contentReduced();
            w.place(n);
        }
    }

    /**
     * Fixed slots shared by all node kinds. Which slots are filled depends on the node type, and
     * place reads the type string to decide where each slot goes.
     */
    final class NodeWidgets {
        final String id;

        EditBox one;

        EditBox two;

        EditBox three;

        ViewportMultiLineEditBox multi;

        EditBox dropText;

        Button dropArrow;

        Button button;

        Button addCase;

        Button removeCase;

        /**
         * Set by canvasMultiLine; zero while the group has no multi-line editor.
         */
        int multiMaxLength;

        /**
         * Holds 242 until canvasMultiLine stores the width it computed.
         */
        int multiWidth = 242;

        Component multiHint = Component.empty();

        /**
         * Defaults to a no-op so the field is never null, even for groups without a multi-line
         * editor.
         */
        Consumer<String> multiResponder = value -> {
        };

        /**
         * One box per visible CASE value, in index order. These are the only widgets created in a
         * loop.
         */
        final List<EditBox> cases = new ArrayList<>();

        /**
         * Master visibility for the group. place copies it onto every widget it positions.
         */
        boolean visible = true;

        NodeWidgets(String id) {
            this.id = id;
        }

        /**
         * Besides hiding every widget, focus is cleared from any text input in the group so
         * keystrokes cannot reach a hidden box.
         */
        void hide() {
            visible = false;
            if (one != null)
                one.visible = false;
            if (two != null)
                two.visible = false;
            if (three != null)
                three.visible = false;
            if (multi != null)
                multi.visible = false;
            if (dropText != null)
                dropText.visible = false;
            if (dropArrow != null)
                dropArrow.visible = false;
            if (button != null)
                button.visible = false;
            if (addCase != null)
                addCase.visible = false;
            if (removeCase != null)
                removeCase.visible = false;
            for (EditBox widget : cases)
                widget.visible = false;
            dropFocus(one);
            dropFocus(two);
            dropFocus(three);
            dropFocus(multi);
            dropFocus(dropText);
            for (EditBox widget : cases)
                dropFocus(widget);
        }

        private void dropFocus(GuiEventListener widget) {
            // Focus is cleared only when it is on this exact widget, so focus elsewhere on the
            // screen is left alone.
            if (widget != null && page.stewardScreen().getFocused() == widget)
                page.stewardScreen().setFocused(null);
        }

        /**
         * Positions the group's widgets in canvas coordinates inside the node, with 8 px padding
         * and an inner width of node width minus 16 (at least 1). Row offsets come from fixed
         * constants or from the node view's layout fields.
         */
        void place(ReminderCanvasPage.NodeView n) {
            int pad = 8, inner = Math.max(1, n.width - pad * 2);
            if (dropText != null && dropArrow != null) {
                // The dropdown row's y depends on the node: the binding row for events, targetY
                // for channel behaviours, +34 for WORK, +64 otherwise. For a MOVE structure with
                // an inner width of 200 the name box is min(144, 110) = 110 px minus 18 = 92 px,
                // leaving room for the duration box.
                int arrow = 16, ty = n.event ? n.y + n.bindingY
                        : n.type.equals("ACTIVATE_CHANNEL") || n.type.equals("CLEAR_CHANNEL") ? n.y + n.targetY
                        : n.type.equals("WORK") ? n.y + 34 : n.y + 64,
                        structureNameWidth = Math.max(60, Math.min(inner - 56, 110)), textWidth = n.type.equals("MOVE") && three != null && two == null
                        ? Math.max(28, structureNameWidth - arrow - 2) : Math.max(28, inner - arrow - 2);
                placeEdit(dropText, n.x + pad, ty, textWidth, 15);
                // The arrow sits 2 px right of the text field, 16 px wide.
                placeButton(dropArrow, n.x + pad + textWidth + 2, ty, arrow, 15);
            }
            // The multi-line editor also gets the current zoom and canvas transform, because it
            // handles its own scaling and clipping.
            if (multi != null) {
                multi.setX(n.x + pad);
                multi.setY(n.y + n.multiY);
                multi.setWidth(inner);
                multi.setHeight(Math.max(20, n.multiHeight));
                multi.setRenderScale(page.viewZoom());
                multi.setCanvasTransform(page.canvasX(), page.canvasY(), page.viewPanX(), page.viewPanY());
                multi.visible = visible;
            }
            if (one != null) {
                // One is at most 82 px wide. Its row comes from cooldownY for events, +40 for WAIT
                // and FOR, +64 for WORK and MOVE, and the node top otherwise.
                int w = Math.min(inner, 82), y = n.event ? n.y + n.cooldownY : n.type.equals("WAIT") || n.type.equals("FOR")
                        ? n.y + 40 : n.type.equals("WORK") || n.type.equals("MOVE") ? n.y + 64 : n.y;
                // A MOVE with coordinates lays X, Z and duration in one row at offsets 0, 50 and
                // 100, with widths 46, 46 and 52.
                if (n.type.equals("MOVE") && two != null && three != null)
                    placeEdit(one, n.x + pad, y, 46, 15);
                else
                    placeEdit(one, n.x + pad, y, w, 15);
            }
            if (two != null) {
                // WHILE and WAIT_UNTIL put two 24 px below the expression editor, so it follows
                // the editor's height.
                int x = n.x + pad, w = Math.min(inner, 74), y = n.type.equals("ACTIVATE_CHANNEL") ? n.y + n.durationY
                        : n.type.equals("WHILE") || n.type.equals("WAIT_UNTIL") ? n.y + n.multiY + n.multiHeight + 24
                        : n.type.equals("MOVE") ? n.y + 64 : n.y + 40;
                // ACTIVATE_CHANNEL shrinks the duration box so strength fits at offset 91. With
                // inner 150 this gives min(65, 80) = 65, and the later max keeps it at least 45.
                if (n.type.equals("ACTIVATE_CHANNEL") && three != null)
                    w = Math.min(inner - 85, 80);
                if (n.type.equals("MOVE") && three != null)
                    placeEdit(two, n.x + pad + 50, y, 46, 15);
                else
                    placeEdit(two, x, y, Math.max(45, w), 15);
            }
            if (three != null) {
                if (n.type.equals("MOVE")) {
                    if (two != null)
                        placeEdit(three, n.x + pad + 100, n.y + 64, 52, 15);
                    else {
                        int nameW = Math.max(60, Math.min(inner - 56, 110));
                        placeEdit(three, n.x + pad + nameW + 4, n.y + 64, 52, 15);
                    }
                } else
                    placeEdit(three, n.x + pad + 91, n.y + n.strengthY, 48, 15);
            }
            // Buttons span the inner width. A CHANNEL_ACTIVATED event drops its button to +66 to
            // clear the binding row; every other node uses +34.
            if (button != null)
                placeButton(button, n.x + pad, n.y + (n.event && n.type.equals("CHANNEL_ACTIVATED") ? 66 : 34), inner, 16);
            // Runs after the generic placement of one, so the operator button and operand box on
            // the +64 row override the earlier position.
            if (n.type.equals("MAID_STATE")) {
                placeButton(dropArrow, n.x + pad, n.y + 64, 44, 16);
                placeEdit(one, n.x + pad + 48, n.y + 64, inner - 48, 16);
            }
            // Case boxes stack 19 px apart from caseStartY, leaving 36 px on the right.
            for (int i = 0; i < cases.size(); i++)
                placeEdit(cases.get(i), n.x + pad, n.y + n.caseStartY + i * CanvasMetrics.CASE_ROW_HEIGHT, Math.max(1, inner - 36), CanvasMetrics.CASE_FIELD_HEIGHT);
            if (addCase != null)
                placeButton(addCase, n.x + n.width - pad - 24, n.y + n.addCaseY, 22, CanvasMetrics.CASE_ADD_HEIGHT);
            if (removeCase != null)
                placeButton(removeCase, n.x + n.width - pad - 48, n.y + n.addCaseY, 22, CanvasMetrics.CASE_ADD_HEIGHT);
        }

        /**
         * Width is at least 1 px and height at least 12 px, so a tiny zoomed layout still gives a
         * usable box.
         */
        private void placeEdit(EditBox widget, int x, int y, int width, int height) {
            widget.setX(x);
            widget.setY(y);
            widget.setWidth(Math.max(1, width));
            widget.setHeight(Math.max(12, height));
            widget.visible = visible;
        }

        private void placeButton(Button widget, int x, int y, int width, int height) {
            widget.setX(x);
            widget.setY(y);
            widget.setWidth(Math.max(1, width));
            widget.setHeight(Math.max(12, height));
            widget.visible = visible;
        }

        /**
         * Hit test across every widget in the group. It is always false while the group is hidden.
         */
        boolean contains(double mx, double my) {
            if (!visible)
                return false;
            if (one != null && one.isMouseOver(mx, my)
                    || two != null && two.isMouseOver(mx, my)
                    || three != null && three.isMouseOver(mx, my)
                    || multi != null && multi.isMouseOver(mx, my)
                    || dropText != null && dropText.isMouseOver(mx, my)
                    || dropArrow != null && dropArrow.isMouseOver(mx, my)
                    || button != null && button.isMouseOver(mx, my)
                    || addCase != null && addCase.isMouseOver(mx, my)
                    || removeCase != null && removeCase.isMouseOver(mx, my))
                return true;
            for (EditBox widget : cases)
                if (widget.isMouseOver(mx, my))
                    return true;
            return false;
        }

        /**
         * The dropdown arrow is checked first and accepts any mouse button. All other widgets take
         * only the left button. Checks run in a fixed order and the first hit wins.
         */
        boolean mouseClicked(double mx, double my, int mb) {
            if (!visible)
                return false;
            if (dropArrow != null && dropArrow.isMouseOver(mx, my))
                return click(dropArrow, mx, my, mb);
            if (mb != 0)
                return false;
            if (multi != null && multi.isMouseOver(mx, my))
                return click(multi, mx, my, mb);
            if (dropText != null && dropText.isMouseOver(mx, my))
                return click(dropText, mx, my, mb);
            if (one != null && one.isMouseOver(mx, my))
                return click(one, mx, my, mb);
            if (two != null && two.isMouseOver(mx, my))
                return click(two, mx, my, mb);
            if (three != null && three.isMouseOver(mx, my))
                return click(three, mx, my, mb);
            if (button != null && button.isMouseOver(mx, my))
                return click(button, mx, my, mb);
            if (addCase != null && addCase.isMouseOver(mx, my))
                return click(addCase, mx, my, mb);
            if (removeCase != null && removeCase.isMouseOver(mx, my))
                return click(removeCase, mx, my, mb);
            for (EditBox widget : cases)
                if (widget.isMouseOver(mx, my))
                    return click(widget, mx, my, mb);
            return false;
        }

        /**
         * Only the left button drags, and only into a box this group owns that currently has
         * focus. This lets a text selection keep extending when the pointer leaves the box.
         */
        boolean mouseDragged(double mx, double my, int mb, double dx, double dy) {
            if (!visible || mb != 0)
                return false;
            GuiEventListener focused = page.stewardScreen().getFocused();
            if (focused instanceof CanvasEditBox box && owns(box))
                return box.mouseDragged(mx, my, mb, dx, dy);
            if (focused instanceof ViewportMultiLineEditBox focusedMulti
                    && focusedMulti == multi)
                return multi.mouseDragged(mx, my, mb, dx, dy);
            return false;
        }

        /**
         * Not gated on visibility or button, so a release always reaches the focused owned box
         * that started the drag.
         */
        boolean mouseReleased(double mx, double my, int mb) {
            GuiEventListener focused = page.stewardScreen().getFocused();
            if (focused instanceof CanvasEditBox box && owns(box))
                return box.mouseReleased(mx, my, mb);
            if (focused instanceof ViewportMultiLineEditBox focusedMulti
                    && focusedMulti == multi)
                return multi.mouseReleased(mx, my, mb);
            return false;
        }

        /**
         * Covers the single-line boxes only. The multi-line editor is matched separately and
         * buttons never take drag focus.
         */
        private boolean owns(EditBox widget) {
            return widget == one || widget == two || widget == three || widget == dropText
                    || cases.contains(widget);
        }

        /**
         * Screen focus is moved before the click is forwarded. CanvasEditBox.mouseClicked
         * repositions the caret only when the box is focused.
         */
        private boolean click(GuiEventListener widget, double mx, double my, int mb) {
            page.stewardScreen().setFocused(widget);
            return widget.mouseClicked(mx, my, mb);
        }

        /**
         * Only the multi-line editor scrolls, and only while the pointer is over it.
         */
        boolean mouseScrolled(double mx, double my, double sx, double sy) {
            return multi != null && multi.isMouseOver(mx, my) && multi.mouseScrolled(mx, my, sx, sy);
        }

        /**
         * Draws the group under the canvas transform: translate to the canvas origin plus pan,
         * then scale by zoom. With canvasX 100, pan 10 and zoom 2, a widget at canvas x 50 appears
         * at 100 + 10 + 100 = 210.
         */
        void render(GuiGraphics g, int mx, int my, float pt, ReminderCanvasPage.NodeView n) {
            if (!visible)
                return;
            g.pose().pushPose();
            g.pose().translate(page.canvasX() + page.viewPanX(), page.canvasY() + page.viewPanY(),
                    0.0);
            g.pose().scale((float) page.viewZoom(), (float) page.viewZoom(), 1.0F);
            // The finally block pops the pose even if a widget throws, so later drawing is not
            // left transformed.
            try {
                if (dropText != null)
                    dropText.render(g, mx, my, pt);
                if (dropArrow != null)
                    dropArrow.render(g, mx, my, pt);
                if (button != null)
                    button.render(g, mx, my, pt);
                if (one != null)
                    one.render(g, mx, my, pt);
                if (two != null)
                    two.render(g, mx, my, pt);
                if (three != null)
                    three.render(g, mx, my, pt);
                // The multi-line editor is drawn through renderManually because it was set to
                // manual rendering when built.
                if (multi != null)
                    multi.renderManually(g, mx, my, pt);
                for (EditBox c : cases)
                    c.render(g, mx, my, pt);
                if (addCase != null)
                    addCase.render(g, mx, my, pt);
                if (removeCase != null)
                    removeCase.render(g, mx, my, pt);
            } finally {
                g.pose().popPose();
            }
        }
    }

    /**
     * Canvas-aware text box. It draws its own background, text, selection and caret, and maps
     * mouse positions from screen to canvas space. The inputCoordinates flag tells isMouseOver
     * which space its arguments are in.
     */
    final class CanvasEditBox extends EditBox {
        static final int HIGHLIGHT_NONE = 0;

        static final int HIGHLIGHT_OUTPUT = 1;

        static final int HIGHLIGHT_CONDITION = 2;

        /**
         * Kept separately because this box draws its own placeholder rather than using the base
         * hint rendering.
         */
        private final Component canvasHint;

        private int highlight = HIGHLIGHT_NONE;

        /**
         * Together with syntaxColors, caches one color per character for the last value, so text
         * is recolored only when it changes.
         */
        private String syntaxKey = "";

        private int[] syntaxColors = new int[0];

        /**
         * First character drawn in the last frame, reused when mapping a click to a caret index.
         */
        private int renderStart;

        /**
         * True while the base class is called with canvas coordinates, so isMouseOver uses the
         * plain widget bounds.
         */
        private boolean inputCoordinates;

        CanvasEditBox(Component hint) {
            super(page.stewardScreen().uiFont(), 0, 0, 100, 14, hint);
            canvasHint = hint;
            setBordered(false);
            setTextShadow(false);
            setTextColor(0xFF704727);
            setTextColorUneditable(0xFF9A7559);
        }

        void setSyntaxPaint(boolean value) { highlight = value ? HIGHLIGHT_OUTPUT : HIGHLIGHT_NONE; syntaxKey = ""; }
        /**
         * Clamped into 0–2, so 5 becomes HIGHLIGHT_CONDITION. Clearing syntaxKey forces a recolor
         * on the next draw.
         */
        void setHighlight(int value) { highlight = Math.max(HIGHLIGHT_NONE, Math.min(HIGHLIGHT_CONDITION, value)); syntaxKey = ""; }

        @Override
        public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            // Ignored during the screen's normal pass; it draws only when the page's manual pass
            // runs it under the canvas transform.
            if (!page.manualWidgetPass())
                return;
            inputCoordinates = true;
            // Hover is tested in canvas space with the flag set, so the base check compares
            // against the widget's own bounds.
            isHovered = super.isMouseOver(page.canvasMouseX(mx), page.canvasMouseY(my));
            inputCoordinates = false;
            drawEditorBackground(g);
            int textX = getX() + 3, textY = getY() + Math.max(1, (getHeight() - page.stewardScreen().uiFont().lineHeight) / 2),
                    clipRight = getX() + getWidth() - 3, clipBottom = getY() + getHeight() - 2;
            String value = getValue();
            // The placeholder shows only when the box is empty and unfocused; a focused empty box
            // shows the caret instead.
            if (value.isEmpty() && !isFocused()) {
                g.drawString(page.stewardScreen().uiFont(), canvasHint, textX, textY, 0xFF9A7559, false);
                return;
            }
            int available = Math.max(1, clipRight - textX), cursor = Math.max(0, Math.min(getCursorPosition(), value.length()));
            // Scroll the visible window so the caret stays in view, then trim the tail to fit.
            int start = 0;
            // Example: 50 px available, 6 px per character, caret at 20. start advances until
            // characters 12–20 measure 48 px, so start = 12. The loop below then trims the tail to
            // fit the same width.
            while (start < cursor && page.stewardScreen().uiFont().width(value.substring(start, cursor)) > available)
                start++;
            int end = value.length();
            while (end > start && page.stewardScreen().uiFont().width(value.substring(start, end)) > available)
                end--;
            renderStart = start;
            String visible = value.substring(start, end);
            // The selection is clipped to the visible window before it is filled, so selected text
            // scrolled out of view draws nothing.
            int[] selection = selectionRange(value, cursor);
            if (selection != null) {
                int fillStart = Math.max(start, selection[0]), fillEnd = Math.min(end, selection[1]);
                if (fillEnd > fillStart) {
                    int selX = textX + page.stewardScreen().uiFont().width(value.substring(start, fillStart));
                    int selectionWidth = page.stewardScreen().uiFont().width(value.substring(fillStart, fillEnd));
                    g.fill(selX, textY, selX + selectionWidth, Math.min(clipBottom, textY + page.stewardScreen().uiFont().lineHeight),
                            0x664A7A5A);
                }
            }

            if (highlight != HIGHLIGHT_NONE)
                drawSyntaxColored(g, value, start, end, textX, textY);
            else
                g.drawString(page.stewardScreen().uiFont(), visible, textX, textY, active ? 0xFF704727 : 0xFF9A7559, false);
            // The caret blinks by taking bit 0 of millis/300: 300 ms on, then 300 ms off.
            if (isFocused() && (Util.getMillis() / 300L & 1L) == 0L) {
                int cursorX = textX + page.stewardScreen().uiFont().width(value.substring(start, Math.min(cursor, end)));
                g.fill(cursorX, textY, cursorX + 1, Math.min(clipBottom, textY + page.stewardScreen().uiFont().lineHeight), 0xFF704727);
            }
        }

        /**
         * Recolors only when the value changes, using condition coloring or output spans depending
         * on the highlight mode.
         */
        private void drawSyntaxColored(GuiGraphics g, String value, int start, int end, int textX, int textY) {
            if (!value.equals(syntaxKey) || syntaxColors.length != value.length()) {
                syntaxKey = value;
                syntaxColors = highlight == HIGHLIGHT_CONDITION ? ConditionSyntaxHighlighter.colorize(value)
                        : outputColors(value);
            }
            int x = textX, index = start;
            while (index < end) {
                // Consecutive characters with the same color are drawn in one call. drawString
                // returns the next x, so runs join without gaps. Characters past the color array
                // use the default text color.
                int color = index < syntaxColors.length ? syntaxColors[index] : 0xFF704727, runEnd = index + 1;
                while (runEnd < end && (runEnd >= syntaxColors.length || syntaxColors[runEnd] == color))
                    runEnd++;
                x = g.drawString(page.stewardScreen().uiFont(), value.substring(index, runEnd), x, textY, color, false);
                index = runEnd;
            }
        }

        /**
         * Every character starts with the plain-text color, then each span's color overwrites its
         * range. Span ends are clamped to the string length.
         */
        private int[] outputColors(String value) {
            int[] result = new int[value.length()];
            int plain = OutputSyntaxHighlighter.color(OutputSyntaxHighlighter.Kind.TEXT, true);
            Arrays.fill(result, plain);
            for (OutputSyntaxHighlighter.Span span : OutputSyntaxHighlighter.spans(value)) {
                int color = OutputSyntaxHighlighter.color(span.kind(), true);
                Arrays.fill(result, span.start(), Math.min(result.length, span.end()), color);
            }
            return result;
        }

        /**
         * Only the selected text is available here, so its range is inferred by finding it right
         * before the caret, then right after. With "hello world", caret 5 and "hello" selected,
         * the result is [0, 5]. A selection not adjacent to the caret returns null and no fill is
         * drawn.
         */
        private int[] selectionRange(String value, int cursor) {
            String highlighted = getHighlighted();
            int length = highlighted.length();
            if (length <= 0)
                return null;
            if (cursor >= length && value.substring(cursor - length, cursor).equals(highlighted))
                return new int[] { cursor - length, cursor };
            if (cursor + length <= value.length()
                    && value.substring(cursor, cursor + length).equals(highlighted))
                return new int[] { cursor, cursor + length };
            return null;
        }

        private void drawEditorBackground(GuiGraphics g) {
            CanvasArt.inputBackground(g, getX(), getY(), getWidth(), getHeight());
        }

        /**
         * Hit-tests in screen space, then calls the base with canvas coordinates and the flag set.
         * The caret is then recomputed from renderStart so it lands under the click in this box's
         * own scrolled window; shift extends the selection. The click counts as handled whenever
         * the pointer was over the box.
         */
        @Override
        public boolean mouseClicked(double mx, double my, int mb) {
            if (!isMouseOver(mx, my))
                return false;
            inputCoordinates = true;
            try {
                super.mouseClicked(page.canvasMouseX(mx), page.canvasMouseY(my), mb);
                if (mb == 0 && isFocused()) {
                    String value = getValue();
                    double localX = page.canvasMouseX(mx) - getX() - 3.0;
                    int index = indexAtLocal(localX, value);
                    moveCursorTo(index, Screen.hasShiftDown());
                }
                return true;
            } finally {
                inputCoordinates = false;
            }
        }

        /**
         * Moves the caret with selection extension enabled, so dragging selects from the anchor to
         * the pointer.
         */
        public boolean mouseDragged(double mx, double my, int mb, double dx, double dy) {
            if (mb != 0 || !isFocused())
                return false;
            double localX = page.canvasMouseX(mx) - getX() - 3.0;
            int index = indexAtLocal(localX, getValue());
            moveCursorTo(index, true);
            return true;
        }

        /**
         * Maps an x offset within the text area to a character index, snapping at each character's
         * midpoint. With renderStart 0 and 6 px characters, x = 8 falls before the second
         * character's midpoint at 9, so it returns 1. Positions past the end return the value
         * length.
         */
        private int indexAtLocal(double localX, String value) {
            Font font = page.stewardScreen().uiFont();
            int start = Math.max(0, Math.min(renderStart, value.length()));
            // The offset is shifted by the width of the hidden prefix so it is measured from the
            // start of the full string.
            double target = localX + font.width(value.substring(0, start));
            if (target <= 0)
                return start;
            int previous = font.width(value.substring(0, start));
            for (int i = start; i < value.length(); i++) {
                int next = previous + font.width(String.valueOf(value.charAt(i)));
                if (target < (previous + next) / 2.0)
                    return i;
                previous = next;
            }
            return value.length();
        }

        /**
         * Without the flag, the screen point must fall inside the box after conversion to canvas
         * space and also inside the canvas viewport. This keeps parts of the box panned outside
         * the canvas from taking input.
         */
        @Override
        public boolean isMouseOver(double mx, double my) {
            if (inputCoordinates)
                return super.isMouseOver(mx, my);
            return ReminderCanvasPage.inside(page.canvasMouseX(mx), page.canvasMouseY(my), getX(), getY(), getWidth(), getHeight())
                    && ReminderCanvasPage.inside(mx, my, page.canvasX(), page.canvasY(), page.canvasWidth(), page.canvasHeight());
        }

        private double widgetZoom() {
            return page.viewZoom();
        }
    }

    /**
     * Canvas-aware button that can draw as a framed field, a centred label, or a dropdown
     * triangle. It handles coordinates the same way as CanvasEditBox.
     */
    final class CanvasButton extends Button {
        private final boolean fieldStyle;

        private final boolean dropdownArrow;

        private boolean inputCoordinates;

        CanvasButton(Component text, OnPress press) {
            this(text, press, false);
        }

        CanvasButton(Component text, OnPress press, boolean fieldStyle) {
            // A field-style button made through this constructor also draws the dropdown arrow.
            this(text, press, fieldStyle, fieldStyle);
        }

        CanvasButton(Component text, OnPress press, boolean fieldStyle, boolean dropdownArrow) {
            super(0, 0, 100, 15, text, press, DEFAULT_NARRATION);
            this.fieldStyle = fieldStyle;
            this.dropdownArrow = dropdownArrow;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            if (!page.manualWidgetPass())
                return;
            inputCoordinates = true;
            // Hover is computed in canvas space, as in CanvasEditBox, so the hover color follows
            // pan and zoom.
            isHovered = super.isMouseOver(page.canvasMouseX(mx), page.canvasMouseY(my));
            inputCoordinates = false;
            if (fieldStyle)
                CanvasArt.inputBackground(g, getX(), getY(), getWidth(),
                        getHeight());
            // The label color is chosen from disabled, hovered and normal states.
            int color = !active ? CanvasArt.TEXT_MUTED
                    : isHovered ? CanvasArt.TEXT_HOVER : CanvasArt.TEXT;
            int textY = getY() + Math.max(0, (getHeight() - page.stewardScreen().uiFont().lineHeight) / 2);
            String message = getMessage().getString();
            if (dropdownArrow) {
                // Draws a downward triangle five rows tall. Row 0 spans centre ±4 (9 px) and row 4
                // is a single pixel. The label text is not drawn for these buttons.
                int half = 4, height = 5, centerX = getX() + getWidth() / 2, arrowY = getY() + (getHeight() - height) / 2;
                for (int row = 0; row < height; row++) {
                    int offset = half - row;
                    g.fill(centerX - offset, arrowY + row, centerX + offset + 1, arrowY + row + 1, color);
                }
                return;
            }
            // Labels wider than the button minus 6 px are shortened by compactLabel before
            // drawing.
            if (page.stewardScreen().uiFont().width(message) > getWidth() - 6)
                message = ReminderCanvasPage.compactLabel(screen, message, Math.max(1, getWidth() - 6));
            // Field-style labels are left-aligned 4 px in; plain buttons are centred on the
            // possibly shortened label.
            int textX = fieldStyle ? getX() + 4
                    : getX() + (getWidth() - page.stewardScreen().uiFont().width(message)) / 2;
            if (fieldStyle && page.stewardScreen().uiFont().width(message) > getWidth() - 6)
                message = ReminderCanvasPage.compactLabel(screen, message, getWidth() - 6);
            g.drawString(page.stewardScreen().uiFont(), message, textX, textY, color, false);
        }

        @Override
        public boolean isMouseOver(double mx, double my) {
            return inputCoordinates ? super.isMouseOver(mx, my)
                    : ReminderCanvasPage.inside(page.canvasMouseX(mx), page.canvasMouseY(my), getX(), getY(),
                    getWidth(), getHeight())
                    && ReminderCanvasPage.inside(mx, my, page.canvasX(), page.canvasY(), page.canvasWidth(),
                    page.canvasHeight());
        }

        /**
         * Hit-tests in screen space, then passes canvas coordinates to the base with the flag set.
         * The flag is cleared in finally even if the press action throws.
         */
        @Override
        public boolean mouseClicked(double mx, double my, int mb) {
            if (!isMouseOver(mx, my))
                return false;
            inputCoordinates = true;
            try {
                return super.mouseClicked(page.canvasMouseX(mx), page.canvasMouseY(my), mb);
            } finally {
                inputCoordinates = false;
            }
        }

        /**
         * Drag deltas are divided by zoom into canvas units, so at zoom 2 a 10 px screen drag
         * becomes 5.
         */
        @Override
        public boolean mouseDragged(double mx, double my, int mb, double dx, double dy) {
            if (!isMouseOver(mx, my))
                return false;
            inputCoordinates = true;
            try {
                return super.mouseDragged(page.canvasMouseX(mx), page.canvasMouseY(my), mb,
                        dx / widgetZoom(), dy / widgetZoom());
            } finally {
                inputCoordinates = false;
            }
        }

        private double widgetZoom() {
            return page.viewZoom();
        }
    }
}
