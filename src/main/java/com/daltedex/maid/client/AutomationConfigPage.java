/*
 * Builds the settings page for incoming-message rules: a rule selector with add and remove
 * buttons, then name, listening channel, enable toggle, trigger condition, an ordered list of
 * actions and a minimum interval for the selected rule. init picks the rule, createWidgets builds
 * every widget at the page origin, and reflowLayout then stacks them by content offset, clamps the
 * shared trigger scroll offset and moves each widget by that offset. Edits write straight into the
 * draft rule, mark the screen dirty and either refresh save state or rebuild the page. render
 * draws labels inside a scissor, and renderOverlay draws the channel dropdown above all widgets.
 */
package com.daltedex.maid.client;

import com.daltedex.maid.config.BehaviorOutputSyntax;
import com.daltedex.maid.config.ChannelExpr;
import com.daltedex.maid.config.TriggerValueCondition;
import com.daltedex.maid.network.AfnHousekeeperDraft;
import com.daltedex.maid.text.StewardText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class AutomationConfigPage extends AfnConfigPage {
    /**
     * Line step for the scrollbar and for editor height sums; editorHeight caps an editor at
     * MAX_EDITOR_LINES of these, 45 pixels of text.
     */
    private static final int TEXT_LINE_HEIGHT = 9;
    private static final int MAX_EDITOR_LINES = 5;
    private static final int FIELD_PADDING = 8;
    /**
     * One entry per action of the selected rule, in the same order as selected.behaviors(); the
     * page is rebuilt rather than patched when that list changes.
     */
    private final List<BehaviorRow> behaviorRows = new ArrayList<>();
    /**
     * Rule being edited, or null when the draft has no incoming-message rules, in which case only
     * the create button exists and most widget fields stay null.
     */
    private AfnHousekeeperDraft.TriggerRule selected;
    private int x;
    private int y;
    private int width;
    private int viewportHeight;
    /**
     * Current scroll position, clamped by reflowLayout to 0..totalHeight-viewportHeight and
     * written back to the screen's trigger list offset.
     */
    private int scrollY;
    /**
     * The offsets below are measured from the top of the scrollable content, not from the screen;
     * subtracting scrollY and adding y gives the drawn position.
     */
    private int conditionLabelOffset;
    private int conditionBoxOffset;
    private int conditionBoxHeight;
    private int behaviorLabelOffset;
    private int cooldownLabelOffset;
    private int totalHeight;
    private Button selector;
    private Button remove;
    private Button add;
    private Button addBehavior;
    private EditBox nameBox;
    private EditBox bindingText;
    private Button bindingArrow;
    private AfnToggleButton enabledToggle;
    private EditBox cooldownBox;
    private TriggerConditionEditBox conditionBox;
    /**
     * Screen y of the first dropdown row, set in reflowLayout to just under the binding row;
     * clicks, scrolling and drawing of the dropdown all use it.
     */
    private int bindingDropdownTop;
    private int bindingDropdownWidth;
    /**
     * Number of dropdown rows shown at once, never above 6 or the number of readable bindings.
     */
    private int bindingDropdownVisible;
    /**
     * Result of the last condition check; starts valid so a page with no edits is not blocked
     * before createWidgets runs validation.
     */
    private TriggerValueCondition.Validation conditionValidation = new TriggerValueCondition.Validation(true, "");

    AutomationConfigPage(AfnHousekeeperScreen screen) {
        super(screen);
    }

    @Override
    void init() {
        // Computes the content rectangle with small insets; width is at least 116 and viewport
        // height at least 40 even on a tiny screen.
        this.x = screen.contentX() + 2;
        this.y = screen.contentY() + 1;
        this.width = Math.max(116, screen.scrollbarX() - x - 3);
        this.viewportHeight = Math.max(40, screen.contentBottom() - y - 1);
        List<AfnHousekeeperDraft.TriggerRule> rules = reminderRules();
        // selectCurrent may change the screen's selected key to the first rule, so the selection
        // is kept across refreshes.
        selected = selectCurrent(rules);
        if (selected == null) {
            screen.setTriggerListOffset(0);
            // Empty state: one button that creates a rule, points it at the first readable channel
            // and selects it before rebuilding the page.
            Button create = screen.button(x, y, width, StewardText.text("ui.add_incoming_rule"), () -> {
                AfnHousekeeperDraft.TriggerRule added = screen.draft().addTrigger();
                if (added != null) {
                    selectDefaultInput(added);
                    screen.setSelectedTriggerKey(added.key());
                    screen.markDirty();
                    screen.refreshPage();
                }
            });
            // Creating a rule needs at least one readable channel, since a rule without an input
            // would have nothing to listen to.
            create.active = screen.canEdit() && !receiveBindings().isEmpty();
            create.setTooltip(Tooltip.create(Component.literal(receiveBindings().isEmpty()
                    ? StewardText.text("ui.configure_a_readable_channel_first")
                    : StewardText.text("ui.add_rule"))));
            // Content height equals the viewport height here, so the scrollbar has nothing to
            // scroll.
            screen.configureScrollbar(
                    "triggers",
                    x,
                    y,
                    width,
                    viewportHeight,
                    screen.scrollbarX(),
                    y,
                    viewportHeight,
                    viewportHeight,
                    viewportHeight,
                    TEXT_LINE_HEIGHT,
                    screen::triggerListOffset,
                    screen::setTriggerListOffset);
            return;
        }

        // Widgets are created first at y and only get real positions from reflowLayout, which
        // reads all of them and must run afterwards.
        createWidgets(rules);
        reflowLayout();
    }

    private void createWidgets(List<AfnHousekeeperDraft.TriggerRule> rules) {
        // One-based position of the selected rule, shown on the selector as e.g. rule 2/3 followed
        // by its name.
        int index = rules.indexOf(selected) + 1;
        selector = screen.navButton(x, y, Math.max(70, width - 48),
                screen.fitText(StewardText.text("ui.rule") + index + "/" + rules.size() + " · " + selected.name(), Math.max(64, width - 56)), () -> {
                    // Cycles to the next rule with wrap-around: with three rules and the third
                    // selected, (2 + 1) % 3 picks the first; indexOf returning -1 is treated as 0.
                    int current = Math.max(0, rules.indexOf(selected));
                    AfnHousekeeperDraft.TriggerRule next = rules.get((current + 1) % rules.size());
                    screen.setSelectedTriggerKey(next.key());
                    screen.setTriggerListOffset(0);
                    screen.refreshPage();
                });
        // With a single rule there is nothing to cycle to, so the selector is disabled.
        selector.active = rules.size() > 1;
        selector.setTooltip(Tooltip.create(StewardText.component("ui.select_rule")));

        remove = screen.button(x + width - 46, y, 22, "-", () -> {
            // Removes the rule from the draft and clears the selected key, so after the refresh
            // selectCurrent falls back to the first remaining rule.
            screen.draft().triggers().remove(selected);
            screen.setSelectedTriggerKey("");
            screen.setTriggerListOffset(0);
            screen.markDirty();
            screen.refreshPage();
        });
        remove.setTooltip(Tooltip.create(StewardText.component("ui.delete_rule")));
        remove.active = screen.canEdit();
        add = screen.button(x + width - 22, y, 22, "+", () -> {
            AfnHousekeeperDraft.TriggerRule added = screen.draft().addTrigger();
            if (added != null) {
                selectDefaultInput(added);
                screen.setSelectedTriggerKey(added.key());
                screen.setTriggerListOffset(0);
                screen.markDirty();
                screen.refreshPage();
            }
        });
        // The draft holds at most 64 triggers through this button.
        add.active = screen.canEdit() && screen.draft().triggers().size() < 64;

        nameBox = screen.editBox(x, y, width, selected.name(), 96, StewardText.component("ui.rule_name"), selected::setName);
        bindingDropdownWidth = width;
        bindingDropdownVisible = Math.min(6, receiveBindings().size());
        int bindingArrowWidth = 16;
        int bindingTextWidth = Math.max(24, width - bindingArrowWidth - 2);
        bindingText = screen.editBox(x, y, bindingTextWidth,
                screen.bindingDisplayText(selected.inputBindingKey()), 64,
                StewardText.component("ui.listen_to_channel"), text -> {
                    // Typed text is resolved to a binding key on every keystroke; the displayed
                    // text is normalised only when focus leaves the box in mouseClicked.
                    selected.setInputBindingKey(screen.resolveBindingText(text));
                    screen.markDirty();
                    screen.refreshSaveButtonState();
                });
        bindingText.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.listening_channel") + screen.bindingLabel(selected.inputBindingKey()) + StewardText.text("ui.enter_a_key_or_an_expression"))));
        // The arrow toggles the shared dropdown-open flag and resets its scroll; it does nothing
        // when no readable channel exists.
        bindingArrow = screen.dropdownButton(x + bindingTextWidth + 2, y, bindingArrowWidth, 15, "", () -> {
            if (!receiveBindings().isEmpty()) {
                screen.setTriggerBindingDropdownOpen(!screen.triggerBindingDropdownOpen());
                screen.setTriggerBindingDropdownOffset(0);
                screen.refreshPage();
            }
        });
        bindingArrow.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.choose_a_listening_channel"))));
        bindingArrow.active = screen.canEdit() && !receiveBindings().isEmpty();
        enabledToggle = screen.toggle(x, y, width, StewardText.text("ui.enable_rule"), selected.enabled(), selected::setEnabled);
        enabledToggle.setTooltip(Tooltip.create(StewardText.component("ui.enable_this_incoming_message_rule")));
        // Toggles and multi-line editors are clipped to the viewport, which lets them stay visible
        // while partly scrolled out, unlike buttons and edit boxes.
        setToggleClip(enabledToggle);
        // The last four arguments are the viewport rectangle the editor clips itself to.
        conditionBox = new TriggerConditionEditBox(screen.uiFont(), x, y, width, 35,
                StewardText.component("ui.example_warehouse_command_item_count_2"),
                StewardText.component("ui.trigger_condition"), x, y, x + width, y + viewportHeight);
        conditionBox.setCharacterLimit(1024);
        conditionBox.setValue(selected.valueCondition());
        // Initial validation of the stored condition, so a saved invalid condition blocks saving
        // and colours its label at once.
        conditionValidation = validateCondition(conditionBox.getValue());
        // Each edit normalises the text, revalidates it and stores the normalised form;
        // reflowLayout follows because the box grows with its line count.
        conditionBox.setValueListener(text -> {
            String normalized = TriggerValueCondition.normalize(text);
            conditionValidation = validateCondition(normalized);
            selected.setValueCondition(normalized);
            screen.markDirty();
            screen.refreshSaveButtonState();
            reflowLayout();
        });
        conditionBox.setTooltip(Tooltip.create(StewardText.component("ui.leave_blank_for_no_restriction")));
        screen.addPageWidget(conditionBox);

        // Rows are built in the rule's action order, which positionBehaviorRow relies on for the
        // action numbers and the up/down enabling.
        for (AfnHousekeeperDraft.Behavior behavior : selected.behaviors()) {
            behaviorRows.add(createBehaviorRow(behavior));
        }
        addBehavior = screen.button(x, y, width, StewardText.text("ui.add_action"), () -> {
            if (selected.addBehavior(AfnHousekeeperDraft.Behavior.Type.NOTIFY) != null) {
                // Asks for the largest offset so the page scrolls to the end where the new action
                // appears; reflowLayout clamps it to the real maximum.
                screen.setTriggerListOffset(Integer.MAX_VALUE);
                screen.markDirty();
                screen.refreshPage();
            }
        });
        // Each rule holds at most 64 actions through this button.
        addBehavior.active = screen.canEdit() && selected.behaviors().size() < 64;

        cooldownBox = screen.editBox(x, y, width, selected.cooldownTicks(), 64, StewardText.component("ui.rule_interval_in_ticks"), text -> {
            String safe = text.strip();
            // The interval is flagged only when it cannot be parsed or when it folds to a constant
            // below 60, e.g. "30" or "20*2"; an expression that does not fold to a constant is not
            // flagged as too small.
            boolean parsable = ChannelExpr.isParsable(safe);
            Integer folded = ChannelExpr.foldInt(safe);
            boolean tooSmall = folded != null && folded < 60;
            // The result only picks between two text colours; the value is stored either way.
            cooldownBox.setTextColor(parsable && !tooSmall ? -1580590 : -32648);
            selected.setCooldownTicks(safe);
            screen.markDirty();
            screen.refreshSaveButtonState();
        });
        cooldownBox.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.at_least_60_ticks_accepts_and_arithmetic"))));
    }

    private BehaviorRow createBehaviorRow(AfnHousekeeperDraft.Behavior behavior) {
        // Builds all widgets for one action; which fields exist depends on the action type, so a
        // type change triggers a full page refresh to rebuild the row.
        BehaviorRow row = new BehaviorRow(behavior);
        for (AfnHousekeeperDraft.Behavior.Type type : AfnHousekeeperDraft.Behavior.Type.values()) {
            // One button per action type; clicking the current type is ignored, any other sets the
            // type and refreshes.
            Button choice = screen.button(x, y, 38, type.label(), () -> {
                if (behavior.type() == type) {
                    return;
                }
                behavior.setType(type);
                screen.markDirty();
                screen.refreshPage();
            });
            choice.setTooltip(Tooltip.create(StewardText.component("ui.choose_action_type", type.label())));
            row.typeChoices.put(type, choice);
        }
        row.up = screen.button(x, y, 18, "↑", () -> moveBehavior(behavior, -1));
        row.down = screen.button(x, y, 18, "↓", () -> moveBehavior(behavior, 1));
        row.remove = screen.button(x, y, 18, "-", () -> {
            // An action is never removed when it is the last one, so every rule keeps at least one
            // action.
            if (selected.behaviors().size() <= 1) {
                return;
            }
            selected.behaviors().remove(behavior);
            screen.markDirty();
            screen.refreshPage();
        });
        row.remove.setTooltip(Tooltip.create(StewardText.component("ui.delete_action")));

        // Only NOTIFY, INTELLIGENT_REMINDER and ACTIVATE_CHANNEL get a text editor; the hint
        // switch must still list every type to be exhaustive.
        if (behavior.type() != AfnHousekeeperDraft.Behavior.Type.WAIT
                && behavior.type() != AfnHousekeeperDraft.Behavior.Type.MOVE
                && behavior.type() != AfnHousekeeperDraft.Behavior.Type.WORK
                && behavior.type() != AfnHousekeeperDraft.Behavior.Type.POSE
                && behavior.type() != AfnHousekeeperDraft.Behavior.Type.CLEAR_CHANNEL) {
            Component hint = switch (behavior.type()) {
                case NOTIFY -> StewardText.component("ui.notification_text_accepts_channel_name");
                case INTELLIGENT_REMINDER -> StewardText.component("ui.smart_reminder_prompt");
                case ACTIVATE_CHANNEL -> StewardText.component("ui.message_output_expression_may_be_blank");
                case CLEAR_CHANNEL -> StewardText.component("workflow.clear_target");
                case WAIT -> Component.empty();
                case MOVE -> StewardText.component("ui.movement_parameters");
                case WORK -> StewardText.component("ui.choose_maid_task");
                case POSE -> StewardText.component("ui.change_maid_pose");
            };
            row.editor = new ViewportMultiLineEditBox(screen.uiFont(), x, y, width, 53,
                    hint, hint,
                    x, y, x + width, y + viewportHeight);
            row.editor.useHousekeeperInputSkin();
            row.editor.setCharacterLimit(2048);
            // Syntax highlighting is on for channel activation and notification text, the two
            // types whose content the hints describe as using channel names or output expressions.
            if (behavior.type() == AfnHousekeeperDraft.Behavior.Type.ACTIVATE_CHANNEL
                    || behavior.type() == AfnHousekeeperDraft.Behavior.Type.NOTIFY) {
                row.editor.setSyntaxHighlight(true);
            }
            row.editor.setValue(behavior.content());
            row.editor.setValueListener(text -> {
                behavior.setContent(text);
                // Output syntax is checked only for ACTIVATE_CHANNEL; any other type resets the
                // row to valid so a stale error cannot block saving.
                row.syntaxValidation = behavior.type() == AfnHousekeeperDraft.Behavior.Type.ACTIVATE_CHANNEL
                        ? BehaviorOutputSyntax.validate(behavior.content())
                        : new BehaviorOutputSyntax.Validation(true, "");
                screen.markDirty();
                screen.refreshSaveButtonState();
                reflowLayout();
            });
            screen.addPageWidget(row.editor);
        }
        // Duration field for activation, wait, work and move actions; the tooltip below explains
        // the accepted range per type.
        if (behavior.type() == AfnHousekeeperDraft.Behavior.Type.ACTIVATE_CHANNEL
                || behavior.type() == AfnHousekeeperDraft.Behavior.Type.WAIT
                || behavior.type() == AfnHousekeeperDraft.Behavior.Type.WORK
                || behavior.type() == AfnHousekeeperDraft.Behavior.Type.MOVE) {
            row.duration = screen.editBox(x, y, width, behavior.durationTicks(), 64,
                    StewardText.component("ui.duration_in_ticks"), text -> {
                        String safe = text.strip();
                        // Validity starts true and is re-evaluated only when the text changes;
                        // canSave and saveBlockReason read this flag.
                        row.durationValid = ChannelExpr.isParsable(safe);
                        row.duration.setTextColor(row.durationValid ? -1580590 : -32648);
                        behavior.setDurationTicks(safe);
                        screen.markDirty();
                        screen.refreshSaveButtonState();
                    });
            row.duration.setTooltip(Tooltip.create(Component.literal(behavior.type() == AfnHousekeeperDraft.Behavior.Type.WAIT
                    ? StewardText.text("ui.wait_1_12000_ticks")
                    : behavior.type() == AfnHousekeeperDraft.Behavior.Type.WORK
                    ? StewardText.text("ui.task_duration_in_ticks_0_unlimited")
                    : behavior.type() == AfnHousekeeperDraft.Behavior.Type.MOVE
                    ? StewardText.text("ui.attempt_duration_in_ticks_0_keep_trying")
                    : StewardText.text("ui.from_2_ticks_to_10_minutes"))));
        }
        if (behavior.type() == AfnHousekeeperDraft.Behavior.Type.ACTIVATE_CHANNEL) {
            // Signal strength exists only for channel activation and uses the same parse check as
            // duration.
            row.strength = screen.editBox(x, y, width, behavior.signalStrength(), 64,
                    StewardText.component("ui.signal_strength"), text -> {
                        String safe = text.strip();
                        row.strengthValid = ChannelExpr.isParsable(safe);
                        row.strength.setTextColor(row.strengthValid ? -1580590 : -32648);
                        behavior.setSignalStrength(safe);
                        screen.markDirty();
                        screen.refreshSaveButtonState();
                    });
            row.strength.setTooltip(Tooltip.create(Component.literal(StewardText.text("ui.0_15_accepts_and_arithmetic"))));
            // Checks existing content once at creation, since the editor listener only runs on
            // later edits.
            row.syntaxValidation = BehaviorOutputSyntax.validate(behavior.content());
        }
        return row;
    }

    /**
     * Swaps an action with its neighbour: direction -1 moves it up, 1 down. With three actions,
     * moving the last one down gives target 3, which is out of range and ignored.
     */
    private void moveBehavior(AfnHousekeeperDraft.Behavior behavior, int direction) {
        int current = selected.behaviors().indexOf(behavior);
        int target = current + direction;
        if (current < 0 || target < 0 || target >= selected.behaviors().size()) {
            return;
        }
        Collections.swap(selected.behaviors(), current, target);
        screen.markDirty();
        screen.refreshPage();
    }

    private void reflowLayout() {
        // Stacks the page top to bottom: selector at 0, name at 17, binding at 34, toggle at 51,
        // condition label at 66 and condition box at 76.
        int cursor = 0;
        int selectorOffset = cursor;
        cursor += 17;
        int nameOffset = cursor;
        cursor += 17;
        int bindingOffset = cursor;
        cursor += 17;
        int enabledOffset = cursor;
        cursor += 15;
        conditionLabelOffset = cursor;
        conditionBoxOffset = cursor + 10;
        // Condition box height is 3 to 5 lines plus padding, 35 to 53 pixels; with 35 the action
        // label lands at 76 + 35 + 4 = 115 and the first action header at 126.
        conditionBoxHeight = conditionEditorHeight(3);
        cursor = conditionBoxOffset + conditionBoxHeight + 4;
        behaviorLabelOffset = cursor;
        cursor += 11;
        // Each action takes a 15-pixel header and a 16-pixel type row, then an editor of 17 to 53
        // pixels plus 4, then 17 pixels each for duration and strength when present.
        for (BehaviorRow row : behaviorRows) {
            row.headerOffset = cursor;
            cursor += 15;
            row.typeOffset = cursor;
            cursor += 16;
            if (row.behavior.type() != AfnHousekeeperDraft.Behavior.Type.WAIT
                    && row.behavior.type() != AfnHousekeeperDraft.Behavior.Type.MOVE
                    && row.behavior.type() != AfnHousekeeperDraft.Behavior.Type.WORK
                    && row.behavior.type() != AfnHousekeeperDraft.Behavior.Type.POSE
                    && row.behavior.type() != AfnHousekeeperDraft.Behavior.Type.CLEAR_CHANNEL) {
                row.editorOffset = cursor;
                row.editorHeight = editorHeight(row.editor, 1);
                cursor += row.editorHeight + 4;
            } else {
                // An offset of -1 marks a row without an editor; positionBehaviorRow checks the
                // editor field rather than this value.
                row.editorOffset = -1;
                row.editorHeight = 0;
            }
            if (row.duration != null) {
                row.durationOffset = cursor;
                cursor += 17;
            }
            if (row.strength != null) {
                row.strengthOffset = cursor;
                cursor += 17;
            }
        }
        int addBehaviorOffset = cursor;
        cursor += 18;
        cooldownLabelOffset = cursor;
        int cooldownOffset = cursor + 10;
        // Total content height ends 16 pixels below the interval box; anything past the viewport
        // becomes scrollable.
        totalHeight = cooldownOffset + 16;
        int maxScroll = Math.max(0, totalHeight - viewportHeight);
        // Clamps the shared offset, e.g. totalHeight 300 and viewport 200 give a maximum of 100,
        // so an offset of Integer.MAX_VALUE becomes 100.
        scrollY = Math.max(0, Math.min(screen.triggerListOffset(), maxScroll));
        screen.setTriggerListOffset(scrollY);

        screen.configureScrollbar(
                "triggers",
                x,
                y,
                width,
                viewportHeight,
                screen.scrollbarX(),
                y,
                viewportHeight,
                totalHeight,
                viewportHeight,
                TEXT_LINE_HEIGHT,
                screen::triggerListOffset,
                screen::setTriggerListOffset);
        positionButton(selector, selectorOffset, 14);
        positionButton(remove, selectorOffset, 14);
        positionButton(add, selectorOffset, 14);
        positionEditBox(nameBox, nameOffset);
        positionEditBox(bindingText, bindingOffset);
        positionButton(bindingArrow, bindingOffset, 15);
        // The dropdown starts 15 pixels below the binding row's top, directly under the
        // 15-pixel-high arrow.
        bindingDropdownTop = y + bindingOffset - scrollY + 15;
        // Shows as many 14-pixel rows as fit between the dropdown top and the viewport bottom, at
        // least 1 and at most 6: 51 pixels left gives 3 rows.
        bindingDropdownVisible = Math.min(receiveBindings().size(), Math.min(6, Math.max(1, (y + viewportHeight - bindingDropdownTop) / 14)));
        positionToggle(enabledToggle, enabledOffset);
        conditionBox.setY(y + conditionBoxOffset - scrollY);
        conditionBox.setHeight(conditionBoxHeight);
        // The condition box stays visible while any part overlaps the viewport, relying on its own
        // clipping.
        conditionBox.visible = intersects(conditionBoxOffset, conditionBoxHeight);
        for (int i = 0; i < behaviorRows.size(); i++) {
            positionBehaviorRow(behaviorRows.get(i), i);
        }
        positionButton(addBehavior, addBehaviorOffset, 14);
        positionEditBox(cooldownBox, cooldownOffset);
    }

    private void positionBehaviorRow(BehaviorRow row, int index) {
        // Up, down and remove sit at the right edge, 18 pixels wide with 2-pixel gaps.
        row.up.setX(x + width - 58);
        row.down.setX(x + width - 38);
        row.remove.setX(x + width - 18);
        positionButton(row.up, row.headerOffset, 14);
        positionButton(row.down, row.headerOffset, 14);
        positionButton(row.remove, row.headerOffset, 14);
        // Up is disabled for the first action and down for the last; remove is disabled when only
        // one action remains, matching the guard in its click handler.
        row.up.active = screen.canEdit() && index > 0;
        row.down.active = screen.canEdit() && index + 1 < behaviorRows.size();
        row.remove.active = screen.canEdit() && behaviorRows.size() > 1;
        int gap = 2;
        // Type buttons are sized for four per row with 2-pixel gaps and a 30-pixel floor: width
        // 200 gives (200 - 6) / 4 = 48, each next button starting 50 pixels further right.
        int choiceWidth = Math.max(30, (width - gap * 3) / 4);
        int choiceX = x;
        for (AfnHousekeeperDraft.Behavior.Type type : AfnHousekeeperDraft.Behavior.Type.values()) {
            Button choice = row.typeChoices.get(type);
            choice.setX(choiceX);
            choice.setWidth(choiceWidth);
            choice.setMessage(Component.literal(type.label()));
            positionButton(choice, row.typeOffset, 14);
            // The current type's button is disabled, which also marks it as selected.
            choice.active = screen.canEdit() && row.behavior.type() != type;
            choiceX += choiceWidth + gap;
        }
        if (row.editor != null) {
            row.editor.setY(y + row.editorOffset - scrollY);
            row.editor.setHeight(row.editorHeight);
            row.editor.visible = intersects(row.editorOffset, row.editorHeight);
        }
        if (row.duration != null) {
            // Duration and strength boxes start 72 pixels in, leaving room for the label render
            // draws to their left.
            row.duration.setX(x + 72);
            row.duration.setWidth(Math.max(44, width - 72));
            positionEditBox(row.duration, row.durationOffset);
        }
        if (row.strength != null) {
            row.strength.setX(x + 72);
            row.strength.setWidth(Math.max(44, width - 72));
            positionEditBox(row.strength, row.strengthOffset);
        }
    }

    @Override
    boolean scrollbarOffsetChanged(String key) {
        if ("triggers".equals(key) && selected != null) {
            reflowLayout();
            return true;
        }
        return false;
    }

    @Override
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Empty state hint, chosen by whether any readable channel exists yet.
        if (selected == null) {
            String hint = receiveBindings().isEmpty()
                    ? StewardText.text("ui.add_a_readable_channel_on_the_channels")
                    : StewardText.text("ui.when_the_signal_rises_from_0_the");
            graphics.drawString(screen.uiFont(), hint,
                    screen.contentX() + 2, screen.contentY() + 49, -9082277, false);
            return;
        }
        // Scissor limits labels to the viewport; each label uses the same content offset as its
        // widget minus scrollY.
        graphics.enableScissor(x, y, x + width, y + viewportHeight);
        // The condition label switches text and colour when validation fails.
        int conditionColor = conditionValidation.valid() ? -10069429 : -6537675;
        graphics.drawString(screen.uiFont(),
                conditionValidation.valid()
                        ? StewardText.text("ui.trigger_condition")
                        : StewardText.text("ui.trigger_condition_invalid"),
                x + 1, y + conditionLabelOffset - scrollY + 1, conditionColor, false);
        graphics.drawString(screen.uiFont(), StewardText.text("ui.actions_in_order"), x + 1, y + behaviorLabelOffset - scrollY + 1, -10069429, false);

        for (int index = 0; index < behaviorRows.size(); index++) {
            BehaviorRow row = behaviorRows.get(index);
            // Row labels are drawn whenever any part of their 14-pixel line overlaps the viewport.
            if (intersects(row.headerOffset, 14)) {
                graphics.drawString(screen.uiFont(), StewardText.text("ui.action") + (index + 1), x + 1, y + row.headerOffset - scrollY + 3, -10069429, false);
            }
            if (row.duration != null && intersects(row.durationOffset, 14)) {
                String durationLabel = switch (row.behavior.type()) {
                    case WAIT -> StewardText.text("ui.wait_ticks");
                    case MOVE -> StewardText.text("ui.attempt_duration_ticks_0_keep_trying");
                    case WORK -> StewardText.text("ui.task_duration_ticks_0_unlimited");
                    default -> StewardText.text("ui.duration_ticks");
                };
                graphics.drawString(screen.uiFont(),
                        durationLabel,
                        x + 1, y + row.durationOffset - scrollY + 3, -10069429, false);
            }
            if (row.strength != null && intersects(row.strengthOffset, 14)) {
                graphics.drawString(screen.uiFont(), StewardText.text("ui.signal_strength_59017"), x + 1, y + row.strengthOffset - scrollY + 3, -10069429, false);
            }
        }
        graphics.drawString(screen.uiFont(), StewardText.text("ui.minimum_interval_ticks"), x + 1, y + cooldownLabelOffset - scrollY + 1, -10069429, false);
        graphics.disableScissor();
    }

    @Override
    void renderOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawn in the overlay pass so the dropdown covers page widgets beneath it.
        renderBindingDropdown(graphics, mouseX, mouseY);
    }

    private void renderBindingDropdown(GuiGraphics graphics, int mouseX, int mouseY) {
        List<AfnHousekeeperDraft.Binding> bindings = receiveBindings();
        // Nothing is drawn unless the dropdown is open, the binding box is visible and at least
        // one readable channel and one row slot exist.
        if (!screen.triggerBindingDropdownOpen() || bindingText == null || !bindingText.visible || bindings.isEmpty() || bindingDropdownVisible <= 0) {
            return;
        }
        // Clamps the stored scroll so the last window still shows bindingDropdownVisible rows: 9
        // bindings with 6 rows allow offsets 0 to 3.
        int maxOffset = Math.max(0, bindings.size() - bindingDropdownVisible);
        int offset = Math.min(screen.triggerBindingDropdownOffset(), maxOffset);
        int height = bindingDropdownVisible * 14;
        graphics.pose().pushPose();
        // Raising z by 200 draws the list in front of widgets rendered at normal depth.
        graphics.pose().translate(0.0, 0.0, 200.0);
        graphics.fill(x, bindingDropdownTop, x + bindingDropdownWidth, bindingDropdownTop + height, -726575);
        graphics.renderOutline(x, bindingDropdownTop, bindingDropdownWidth, height, -9807287);
        for (int row = 0; row < bindingDropdownVisible; row++) {
            int index = offset + row;
            AfnHousekeeperDraft.Binding binding = bindings.get(index);
            int rowY = bindingDropdownTop + row * 14;
            boolean hovered = mouseX >= x && mouseX < x + bindingDropdownWidth
                    && mouseY >= rowY && mouseY < rowY + 14;
            if (hovered) {
                graphics.fill(x + 1, rowY + 1, x + bindingDropdownWidth - 1, rowY + 13, -2438225);
            }
            // Channels without an alias are shown with a placeholder name.
            String label = binding.alias().isBlank() ? StewardText.text("ui.unnamed") : binding.alias();
            graphics.drawString(screen.uiFont(), screen.fitText(label, bindingDropdownWidth - 8),
                    x + 4, rowY + 3, -11450306, false);
        }
        graphics.pose().popPose();
    }

    /**
     * Buttons are shown only when fully inside the viewport, because they are not clipped.
     */
    private void positionButton(Button button, int offset, int height) {
        button.setY(y + offset - scrollY);
        button.visible = offset >= scrollY && offset + height <= scrollY + viewportHeight;
    }

    /**
     * Same full-containment rule for single-line edit boxes, using the box's own height.
     */
    private void positionEditBox(EditBox box, int offset) {
        box.setY(y + offset - scrollY);
        box.visible = offset >= scrollY && offset + box.getHeight() <= scrollY + viewportHeight;
    }

    private void positionToggle(AfnToggleButton toggle, int offset) {
        toggle.setY(y + offset - scrollY);
        toggle.visible = intersects(offset, toggle.getHeight());
    }

    /**
     * True when the span offset..offset+height overlaps the viewport at all; used for clipped
     * widgets and labels.
     */
    private boolean intersects(int offset, int height) {
        return offset + height > scrollY && offset < scrollY + viewportHeight;
    }

    /**
     * Height follows the editor's inner text height, held between minimumLines and
     * MAX_EDITOR_LINES lines, plus padding: with one minimum line the result runs from 17 to 53.
     */
    private int editorHeight(ViewportMultiLineEditBox box, int minimumLines) {
        int visibleTextHeight = Math.min(
                MAX_EDITOR_LINES * TEXT_LINE_HEIGHT,
                Math.max(minimumLines * TEXT_LINE_HEIGHT, box.getInnerHeight()));
        return visibleTextHeight + FIELD_PADDING;
    }

    /**
     * Same rule as editorHeight, applied to the condition box.
     */
    private int conditionEditorHeight(int minimumLines) {
        int visibleTextHeight = Math.min(
                MAX_EDITOR_LINES * TEXT_LINE_HEIGHT,
                Math.max(minimumLines * TEXT_LINE_HEIGHT, conditionBox.getInnerHeight()));
        return visibleTextHeight + FIELD_PADDING;
    }

    /**
     * An editor takes the wheel only when visible, under the pointer and holding more text than
     * fits; otherwise the event passes on so the page can scroll.
     */
    private boolean editorConsumesScroll(
            ViewportMultiLineEditBox box,
            double mouseX,
            double mouseY,
            double horizontalDelta,
            double verticalDelta) {
        return box != null
                && box.visible
                && box.isMouseOver(mouseX, mouseY)
                && box.getInnerHeight() + FIELD_PADDING > box.getHeight()
                && box.mouseScrolled(mouseX, mouseY, horizontalDelta, verticalDelta);
    }

    private boolean conditionEditorConsumesScroll(
            double mouseX,
            double mouseY,
            double horizontalDelta,
            double verticalDelta) {
        return conditionBox != null
                && conditionBox.visible
                && conditionBox.isMouseOver(mouseX, mouseY)
                && conditionBox.getInnerHeight() + FIELD_PADDING > conditionBox.getHeight()
                && conditionBox.mouseScrolled(mouseX, mouseY, horizontalDelta, verticalDelta);
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Leaving the interval box commits its text and shows the stored value back.
        if (cooldownBox != null && cooldownBox.isFocused() && !cooldownBox.isMouseOver(mouseX, mouseY)) {
            selected.setCooldownTicks(cooldownBox.getValue());
            cooldownBox.setValue(selected.cooldownTicks());
        }
        // Leaving the binding box resolves the text to a key and replaces it with that binding's
        // display text.
        if (bindingText != null && bindingText.isFocused() && !bindingText.isMouseOver(mouseX, mouseY)) {
            selected.setInputBindingKey(screen.resolveBindingText(bindingText.getValue()));
            bindingText.setValue(screen.bindingDisplayText(selected.inputBindingKey()));
        }
        // With the dropdown closed, clicks go to the widgets as usual.
        if (!screen.triggerBindingDropdownOpen()) {
            return false;
        }
        List<AfnHousekeeperDraft.Binding> bindings = receiveBindings();
        if (button == 0 && mouseX >= x && mouseX < x + bindingDropdownWidth
                && mouseY >= bindingDropdownTop && mouseY < bindingDropdownTop + bindingDropdownVisible * 14) {
            // Maps the click to a binding: row height 14 and offset 2, a click 30 pixels below the
            // top selects index 2 + 2 = 4.
            int index = screen.triggerBindingDropdownOffset() + (int) ((mouseY - bindingDropdownTop) / 14.0);
            if (index >= 0 && index < bindings.size()) {
                selected.setInputBindingKey(bindings.get(index).key());
                if (bindingText != null) {
                    bindingText.setValue(screen.bindingDisplayText(selected.inputBindingKey()));
                }
                screen.setTriggerBindingDropdownOpen(false);
                screen.setTriggerBindingDropdownOffset(0);
                screen.markDirty();
                screen.refreshPage();
            }
            // Clicks inside the list are always consumed, even past the last entry, so they never
            // reach widgets under it.
            return true;
        }
        // Clicks on the binding row itself are left to its widgets.
        if (mouseX >= x && mouseX < x + bindingDropdownWidth
                && mouseY >= bindingDropdownTop - 15 && mouseY < bindingDropdownTop) {
            return false;
        }
        // Any other click closes the dropdown and is consumed.
        screen.setTriggerBindingDropdownOpen(false);
        screen.setTriggerBindingDropdownOffset(0);
        screen.refreshPage();
        return true;
    }

    @Override
    boolean mouseScrolled(double mouseX, double mouseY, double horizontalDelta, double verticalDelta) {
        // Wheel over the open dropdown moves it one row; a negative delta scrolls down. The list
        // is checked first, then the condition box, then action editors.
        if (screen.triggerBindingDropdownOpen() && verticalDelta != 0.0
                && mouseX >= x && mouseX < x + bindingDropdownWidth
                && mouseY >= bindingDropdownTop && mouseY < bindingDropdownTop + bindingDropdownVisible * 14) {
            int maxOffset = Math.max(0, receiveBindings().size() - bindingDropdownVisible);
            int direction = verticalDelta < 0.0 ? 1 : -1;
            int next = Math.max(0, Math.min(maxOffset, screen.triggerBindingDropdownOffset() + direction));
            if (next != screen.triggerBindingDropdownOffset()) {
                screen.setTriggerBindingDropdownOffset(next);
                screen.refreshPage();
            }
            return true;
        }
        if (conditionEditorConsumesScroll(mouseX, mouseY, horizontalDelta, verticalDelta)) {
            return true;
        }
        for (BehaviorRow row : behaviorRows) {
            if (editorConsumesScroll(row.editor, mouseX, mouseY, horizontalDelta, verticalDelta)) {
                return true;
            }
        }
        return false;
    }

    @Override
    boolean canSave() {
        // With no rule there is nothing to block. Otherwise the condition must be valid, the rule
        // must have actions, notify and smart reminder actions need content, and every row's
        // duration, strength and output syntax must be valid.
        return selected == null || conditionValidation.valid() && !selected.behaviors().isEmpty() && behaviorRows.stream()
                .allMatch(row -> (!requiresContent(row.behavior.type()) || !row.behavior.content().isBlank())
                        && row.durationValid
                        && row.strengthValid
                        && row.syntaxValidation.valid());
    }

    @Override
    Component saveBlockReason() {
        // Reasons are checked in order: condition, then per row syntax, duration and strength; the
        // empty-content message is the fallback when none of those fail.
        if (!conditionValidation.valid()) {
            return Component.literal(conditionValidation.detail().isBlank()
                    ? StewardText.text("ui.invalid_trigger_condition")
                    : conditionValidation.detail());
        }
        for (BehaviorRow row : behaviorRows) {
            if (!row.syntaxValidation.valid()) {
                return Component.literal(row.syntaxValidation.detail());
            }
            if (!row.durationValid) {
                return StewardText.component("ui.invalid_action_duration");
            }
            if (!row.strengthValid) {
                return StewardText.component("ui.signal_strength_must_be_0_15");
            }
        }
        return StewardText.component("ui.action_content_cannot_be_empty");
    }

    private TriggerValueCondition.Validation validateCondition(String source) {
        // The condition is checked against the aliases of the readable channels.
        return TriggerValueCondition.validate(source, receiveBindings().stream()
                .map(AfnHousekeeperDraft.Binding::alias)
                .toList());
    }

    private void setToggleClip(AfnToggleButton button) {
        button.setClipBounds(x, y, x + width, y + viewportHeight);
    }

    private List<AfnHousekeeperDraft.TriggerRule> reminderRules() {
        // Only rules that isIncomingReminder accepts appear on this page; other triggers in the
        // draft are left untouched.
        return screen.draft().triggers().stream()
                .filter(AutomationConfigPage::isIncomingReminder)
                .toList();
    }

    private List<AfnHousekeeperDraft.Binding> receiveBindings() {
        // Readable channels are those not in SEND mode and with read allowed; the list is rebuilt
        // on every call, so it follows draft changes.
        return screen.draft().bindings().stream()
                .filter(binding -> binding.mode() != AfnHousekeeperDraft.Mode.SEND && binding.allowRead())
                .toList();
    }

    /**
     * Looks up the screen's selected key; if it is missing or stale the first rule is chosen and
     * its key stored; an empty list gives null.
     */
    private AfnHousekeeperDraft.TriggerRule selectCurrent(List<AfnHousekeeperDraft.TriggerRule> values) {
        for (AfnHousekeeperDraft.TriggerRule value : values) {
            if (value.key().equals(screen.selectedTriggerKey())) {
                return value;
            }
        }
        if (!values.isEmpty()) {
            screen.setSelectedTriggerKey(values.getFirst().key());
            return values.getFirst();
        }
        return null;
    }

    /**
     * New rules listen to the first readable channel; with none, the rule's input is left as it
     * is.
     */
    private void selectDefaultInput(AfnHousekeeperDraft.TriggerRule rule) {
        List<AfnHousekeeperDraft.Binding> values = receiveBindings();
        if (!values.isEmpty()) {
            rule.setInputBindingKey(values.getFirst().key());
        }
    }

    private static boolean isIncomingReminder(AfnHousekeeperDraft.TriggerRule rule) {
        // Both fields are stripped and lower-cased, and null counts as empty, so a rule missing
        // either field is never accepted.
        String condition = rule.condition() == null ? "" : rule.condition().strip().toLowerCase(Locale.ROOT);
        String action = rule.action() == null ? "" : rule.action().strip().toLowerCase(Locale.ROOT);
        // Accepts a condition of "rising" or one starting "rising:", together with a notify_owner
        // action or an action with the fixed prefix shown.
        return (condition.equals("rising") || condition.startsWith("rising:"))
                && (action.equals("notify_owner") || action.startsWith("afn 来信提醒"));
    }

    /**
     * Only notification and smart reminder actions must have non-blank content to save.
     */
    private static boolean requiresContent(AfnHousekeeperDraft.Behavior.Type type) {
        return type == AfnHousekeeperDraft.Behavior.Type.NOTIFY
                || type == AfnHousekeeperDraft.Behavior.Type.INTELLIGENT_REMINDER;
    }

    /**
     * Widgets and layout state for one action; the offsets are content offsets filled in by
     * reflowLayout.
     */
    private static final class BehaviorRow {
        private final AfnHousekeeperDraft.Behavior behavior;
        private final EnumMap<AfnHousekeeperDraft.Behavior.Type, Button> typeChoices = new EnumMap<>(AfnHousekeeperDraft.Behavior.Type.class);
        private Button up;
        private Button down;
        private Button remove;
        private ViewportMultiLineEditBox editor;
        private EditBox duration;
        private EditBox strength;
        private int durationOffset;
        private int strengthOffset;
        private boolean durationValid = true;
        private boolean strengthValid = true;
        private BehaviorOutputSyntax.Validation syntaxValidation = new BehaviorOutputSyntax.Validation(true, "");
        private int headerOffset;
        private int typeOffset;
        private int editorOffset;
        private int editorHeight;

        private BehaviorRow(AfnHousekeeperDraft.Behavior behavior) {
            this.behavior = behavior;
        }
    }
}
