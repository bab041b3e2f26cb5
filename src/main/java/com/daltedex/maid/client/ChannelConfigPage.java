/*
 * Lays out and drives the channel configuration page: a scrollable binding list on the left and an
 * editor column for the selected binding in the centre. init picks the selected binding, computes
 * the column geometry, builds the widgets and calls reflow. reflow assigns a vertical offset to
 * each editor section and moves the widgets to match the editor scroll offset stored on the
 * screen. Edits write straight into the selected AfnHousekeeperDraft.Binding and call markDirty.
 * Selection changes, additions and removals store the key and reset both offsets on the screen,
 * then call refreshPage. containerTick copies live frequency slot contents into the binding's
 * display mirrors, and when a slot is empty but its mirror is not, it requests a limited number of
 * resyncs.
 */
package com.daltedex.maid.client;

import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.maid.network.AfnHousekeeperDraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * 信道配置页的版面与交互；所有持久状态写回共享的 AfnHousekeeperDraft。
 */
final class ChannelConfigPage extends AfnConfigPage {
    /**
     * Side length in pixels of each frequency cell. It sets the hit box and the hover fill, and
     * the second cell sits SLOT + 6 pixels right of the first.
     */
    private static final int SLOT = 18;
    /**
     * Height of one binding list row. A click maps to row (mouseY - listTop) / ROW, so a click 31
     * pixels below listTop lands in row 2.
     */
    private static final int ROW = 15;
    /**
     * Ticks containerTick waits after each resync request before it checks the mirrors again.
     */
    private static final int MIRROR_REPAIR_TICKS = 40;
    /**
     * Resync requests allowed per binding key; the counter resets only when the selected key
     * changes.
     */
    private static final int MIRROR_REPAIR_MAX_ATTEMPTS = 3;
    /**
     * Bounds for the list column width. init clamps available - CENTER_MIN_WIDTH - 7 into this
     * range: with 260 pixels available the list gets 77 (103 clamped down), and with 200 it gets
     * 56 (43 clamped up).
     */
    private static final int LIST_MIN_WIDTH = 56;
    private static final int LIST_MAX_WIDTH = 77;
    private static final int CENTER_MIN_WIDTH = 150;
    private static final int GAP = 4;
    private static final int MAX_LINES = 5;
    private static final int PAD = 8;
    private static final int LABEL_TO_FIELD = 12;
    private static final int SECTION_GAP = 4;
    private static final int TOGGLE_STEP = 14;
    private static final int TYPE_BUTTON_HEIGHT = 15;
    /**
     * Texture coordinates and size of the pencil sprite drawn after the name.
     */
    private static final int PENCIL_SOURCE_X = 673;
    private static final int PENCIL_SOURCE_Y = 29;
    private static final int PENCIL_WIDTH = 10;
    private static final int PENCIL_HEIGHT = 9;
    private static final int PENCIL_GAP = 4;
    private static final int PENCIL_HIT_WIDTH = 16;
    private static final int PENCIL_HIT_HEIGHT = 15;
    private static final int DELETE_ICON_WIDTH = 14;
    private static final int DELETE_ICON_HEIGHT = 13;
    /**
     * Source x offsets passed to drawMaidControlIcon to pick the delete icon and the plus icon.
     */
    private static final int DELETE_ICON_SOURCE_X = 560;
    private static final int PLUS_ICON_SOURCE_X = 512;
    private static final int PLUS_HIT_WIDTH = 18;
    private static final int PLUS_HIT_HEIGHT = 16;
    private static final int NAME_ROW_RIGHT_INSET = 8;
    private static final int NAME_TEXT_OFFSET = 4;
    /**
     * Order of the value types in the dropdown popup and in wheel cycling. Popup row i shows
     * TYPES.get(i) and is 14 pixels tall.
     */
    private static final List<AfnHousekeeperDraft.ValueHint> TYPES = List.of(
        AfnHousekeeperDraft.ValueHint.ANY,
        AfnHousekeeperDraft.ValueHint.REAL,
        AfnHousekeeperDraft.ValueHint.BOOLEAN,
        AfnHousekeeperDraft.ValueHint.TEXT,
        AfnHousekeeperDraft.ValueHint.LOCATION,
        AfnHousekeeperDraft.ValueHint.LOGISTICS
    );

    private final AfnHousekeeperScreen screen;
    /**
     * Binding being edited, or null when the draft has none. Widgets capture it through method
     * references when they are created, so they stay tied to the binding selected at that time.
     */
    private AfnHousekeeperDraft.Binding selected;

    /**
     * Top-left corner and height of the editor area; init keeps the height at 60 or more.
     */
    private int x;
    private int y;
    private int height;

    private int leftX;
    private int leftWidth;
    private int centerX;
    private int centerWidth;
    private int rightX;
    private int rightWidth;
    /**
     * Editor scroll offset in pixels, read from screen.channelEditorOffset() and clamped in
     * reflow.
     */
    private int scrollY;
    private int contentHeight;
    /**
     * Offsets of each editor section, measured from the unscrolled top of the editor. Subtracting
     * scrollY from y turns them into screen positions.
     */
    private int descriptionY;
    private int typeY;
    private int frequencyY;
    private int toggleY;
    private int nameOffsetY;
    /**
     * Screen positions of the two frequency cells; they stay -1 until reflow runs with a binding
     * selected.
     */
    private int ghostOneX = -1;
    private int ghostTwoX = -1;
    private int ghostY = -1;

    private ViewportMultiLineEditBox descriptionBox;
    private EditBox aliasBox;
    private Button typeButton;
    private final List<AfnToggleButton> toggles = new ArrayList<>();
    /**
     * Unscrolled y offset of each toggle, with the same index as in toggles.
     */
    private final List<Integer> toggleOffsets = new ArrayList<>();
    private boolean typeMenuOpen;
    /**
     * Countdown, attempt count and binding key that containerTick uses to limit mirror resync
     * requests.
     */
    private int mirrorRepairDelay;
    private int mirrorRepairAttempts;
    private String mirrorRepairKey = "";
    /**
     * While true, the alias EditBox is shown and focused in place of the fitted name text.
     */
    private boolean aliasEditing;
    private int aliasX;
    private int nameRowY;
    private int pencilY;
    private int deleteIconX;
    private int deleteIconY;
    private int addButtonY;
    private int listTop;
    private int listVisible;
    private int actionY;
    private static final int FREQUENCY_SLOTS = 2;

    ChannelConfigPage(AfnHousekeeperScreen screen) {
        super(screen);
        this.screen = screen;
    }

    @Override
    void init() {
        // select may write the first binding's key back to the screen when the stored key matches
        // no binding.
        this.selected = this.select(this.screen.draft().bindings());
        this.x = this.screen.contentX() + 6;
        this.y = this.screen.panelBodyTop();
        this.actionY = this.screen.contentBottom() - 22;
        // The editor ends 2 pixels above the action row, which sits 22 pixels above the content
        // bottom. It never shrinks below 60.
        this.height = Math.max(60, this.actionY - this.y - 2);
        // 新增按钮位于面板体底部，列表占满其上方区域。
        this.addButtonY = this.screen.panelBodyBottom() - DELETE_ICON_HEIGHT - 3;
        this.listTop = this.y + 20;
        // Number of whole rows that fit between listTop and 2 pixels above the add button, at
        // least one. For example, 100 pixels gives 6 rows of 15.
        this.listVisible = Math.max(1, (this.addButtonY - 2 - this.listTop) / ROW);
        this.leftX = this.x;
        // 右边界避开物品栏或滚动条。
        this.rightX = this.screen.inventoryRailVisible()
            ? this.screen.inventoryRailLeft() - 21
            : this.screen.scrollbarX() - 5;
        int available = Math.max(1, this.rightX - this.x);
        this.leftWidth = Math.max(LIST_MIN_WIDTH, Math.min(LIST_MAX_WIDTH, available - CENTER_MIN_WIDTH - 7));
        // The centre column starts after the list plus a 7 pixel gutter and runs to rightX.
        // leftRuleX draws the divider 2 pixels left of centerX.
        this.centerX = this.leftX + this.leftWidth + 7;
        this.centerWidth = Math.max(1, this.rightX - this.centerX);
        this.rightWidth = 1;
        // Starts from the stored offset; reflow clamps it once the content height is known.
        this.scrollY = this.screen.channelEditorOffset();
        this.typeMenuOpen = false;
        // Widgets are built only when a binding is selected. reflow and the input handlers test
        // each widget field for null.
        if (this.selected != null) {
            this.createWidgets();
        }
        // reflow must come after widget creation because it positions the widgets.
        // configureListScrollbar needs the listVisible value computed above.
        this.reflow();
        this.configureListScrollbar();
    }

    private void createWidgets() {
        // The alias box starts hidden at a provisional y. reflow moves it to the name row, and
        // beginAliasEditing shows it.
        this.aliasX = this.centerX + GAP;
        this.aliasEditing = false;
        // The box starts with the current alias, and selected::setAlias is passed as its callback.
        this.aliasBox = this.screen.editBox(
            this.aliasX, this.y + 28, Math.max(1, this.nameRowRight() - this.aliasX), selected.alias(),
            96, Component.literal("配置名称"), selected::setAlias
        );
        this.screen.setEditBoxFramed(this.aliasBox, false);
        this.aliasBox.setTextColor(AfnHousekeeperScreen.PANEL_TEXT_COLOR);
        this.aliasBox.setTextColorUneditable(AfnHousekeeperScreen.PANEL_TEXT_DIM_COLOR);
        this.aliasBox.visible = false;
        // The last four arguments give the editor's clip rectangle, the same one reflow and render
        // use.
        this.descriptionBox = new ViewportMultiLineEditBox(
            this.screen.uiFont(), this.centerX + GAP, this.y + 55, Math.max(1, this.centerWidth - PAD), 53,
            Component.literal("用途 / 语义"), Component.literal("用途 / 语义"),
            this.centerX + GAP, this.y,
            this.centerX + this.centerWidth, this.y + this.height
        );
        this.descriptionBox.useHousekeeperInputSkin();
        this.descriptionBox.setCharacterLimit(256);
        this.descriptionBox.setValue(selected.description());
        // Each edit stores the text, marks the draft dirty and reflows. The box height follows its
        // inner text height, so an edit can move every section below it.
        this.descriptionBox.setValueListener(value -> {
            selected.setDescription(value);
            this.screen.markDirty();
            this.reflow();
        });
        this.screen.addPageWidget(this.descriptionBox);
        // Clicking the dropdown only toggles typeMenuOpen. renderOverlay draws the popup and
        // mouseClicked handles clicks on it.
        this.typeButton = this.screen.dropdownButton(
            this.centerX + GAP, this.y + 120,
            Math.max(24, Math.max(1, this.centerWidth - PAD)), TYPE_BUTTON_HEIGHT,
            selected.valueHint().label(), () -> this.typeMenuOpen = !this.typeMenuOpen
        );
        this.typeButton.setTooltip(Tooltip.create(Component.literal("选择信道值类型")));
        // Cleared first so that repeated creation does not stack toggles. The order of the
        // addToggle calls fixes their order on screen.
        this.toggles.clear();
        // Only the long-signal toggle is built as a sensitive toggle, which carries its own tip
        // component.
        this.addToggle("长信号", selected.longSignalEnabled(),
            "开启长信号会托管远程加载并占用额度。", selected::setLongSignalEnabled, true);
        this.addToggle("向 Agent 公开此绑定", selected.agentVisible(),
            "允许 Agent 发现此信道。", selected::setAgentVisible, false);
        // Read shows as on only when both read and value disclosure are set. The toggle sets both
        // together and then recomputes the mode.
        this.addToggle("允许读取", selected.allowRead() && selected.allowValueDisclosure(),
            "允许 Agent 接收并查看信道值。", value -> {
            selected.setAllowRead(value);
            selected.setAllowValueDisclosure(value);
            this.syncMode();
        }, false);
        // The write toggle sets four permissions at once: write, pulse, clear and steady output.
        this.addToggle("允许写入", selected.allowWrite(),
            "允许 Agent 发送、清除及限时激活。", value -> {
            selected.setAllowWrite(value);
            selected.setAllowPulse(value);
            selected.setAllowClear(value);
            selected.setAllowSteadyOutput(value);
            this.syncMode();
        }, false);
    }

    /**
     * Creates a toggle at a placeholder y; reflow assigns its real position. Its clip bounds are
     * set to the editor rectangle.
     */
    private void addToggle(String label, boolean value, String tip, Consumer<Boolean> responder, boolean sensitive) {
        AfnToggleButton toggle = sensitive
            ? this.screen.sensitiveToggle(
                this.centerX + GAP, this.y, Math.max(1, this.centerWidth - PAD), label, value,
                Component.literal(tip), responder
            )
            : this.screen.toggle(
                this.centerX + GAP, this.y, Math.max(1, this.centerWidth - PAD), label, value, responder
            );
        toggle.setTooltip(Tooltip.create(Component.literal(tip)));
        toggle.setClipBounds(this.centerX, this.y, this.centerX + this.centerWidth, this.y + this.height);
        this.toggles.add(toggle);
    }

    /**
     * Derives the mode from read and write: both gives TRANSCEIVE, write alone gives SEND, and
     * anything else gives RECEIVE, including neither.
     */
    private void syncMode() {
        boolean read = this.selected.allowRead();
        boolean write = this.selected.allowWrite();
        this.selected.setMode(read && write
            ? AfnHousekeeperDraft.Mode.TRANSCEIVE
            : write ? AfnHousekeeperDraft.Mode.SEND : AfnHousekeeperDraft.Mode.RECEIVE
        );
    }

    /**
     * Stacks the sections top-down: name row, frequency cells, description, type button, then
     * toggles. The frequency, description and type sections are each preceded by SECTION_GAP plus
     * LABEL_TO_FIELD, which leaves room for their label.
     */
    private void reflow() {
        // With nothing selected, the frequency slots are disabled and the editor scrollbar gets
        // content equal to its viewport, so there is nothing to scroll.
        if (this.selected == null) {
            this.screen.setFrequencySlotsActive(false);
            this.screen.configureScrollbar(
                "channelEditor", this.centerX, this.y, this.centerWidth, this.height,
                this.screen.scrollbarColumnRightOf(this.rightRuleX()), this.screen.panelBodyTop(), this.bodyHeight(),
                this.height, this.height, this.screen::channelEditorOffset, this.screen::setChannelEditorOffset
            );
            return;
        }
        int descHeight = this.editorHeight(this.descriptionBox);
        this.nameOffsetY = 4;
        int nameEnd = this.nameOffsetY + DELETE_ICON_HEIGHT + 3;
        // Worked offsets: nameEnd = 4 + 13 + 3 = 20, frequencyY = 20 + 16 = 36, descriptionY = 36
        // + 18 + 16 = 70. With a 53 pixel description, typeY = 70 + 53 + 16 = 139 and toggleY =
        // 139 + 15 + 4 = 158.
        this.frequencyY = nameEnd + SECTION_GAP + LABEL_TO_FIELD;
        this.descriptionY = this.frequencyY + SLOT + SECTION_GAP + LABEL_TO_FIELD;
        this.typeY = this.descriptionY + descHeight + SECTION_GAP + LABEL_TO_FIELD;
        this.toggleY = this.typeY + TYPE_BUTTON_HEIGHT + SECTION_GAP;
        this.toggleOffsets.clear();
        int cursor = this.toggleY;
        for (int i = 0; i < this.toggles.size(); i++) {
            this.toggleOffsets.add(cursor);
            cursor += TOGGLE_STEP;
        }
        // Content ends 2 pixels below the last toggle, counting 12 pixels for its height. Four
        // toggles starting at 158 give offsets up to 200, so the content height is 200 + 12 + 2 =
        // 214.
        this.contentHeight = this.toggleOffsets.isEmpty()
            ? this.toggleY + 2
            : this.toggleOffsets.get(this.toggleOffsets.size() - 1) + 12 + 2;
        // Clamps the stored offset to the range 0 to contentHeight - height and writes it back. A
        // description that shrinks therefore cannot leave the editor scrolled past its end.
        int max = Math.max(0, this.contentHeight - this.height);
        this.scrollY = Math.max(0, Math.min(this.screen.channelEditorOffset(), max));
        this.screen.setChannelEditorOffset(this.scrollY);
        // Registers the editor scrollbar under the key channelEditor, which scrollbarOffsetChanged
        // matches to trigger a reflow.
        this.screen.configureScrollbar(
            "channelEditor", this.centerX, this.y, this.centerWidth, this.height,
            this.screen.scrollbarColumnRightOf(this.rightRuleX()), this.screen.panelBodyTop(), this.bodyHeight(),
            Math.max(this.height, this.contentHeight), this.height, 9,
            this.screen::channelEditorOffset, this.screen::setChannelEditorOffset
        );
        // sy is the screen y of offset 0 after scrolling; each section is placed at sy plus its
        // offset.
        int sy = this.y - this.scrollY;
        if (this.descriptionBox != null) {
            this.descriptionBox.setX(this.centerX + GAP);
            this.descriptionBox.setY(sy + this.descriptionY);
            this.descriptionBox.setWidth(Math.max(1, this.centerWidth - PAD));
            this.descriptionBox.setHeight(descHeight);
            // Visibility checks only that a section's top offset lies inside the scrolled window.
            this.descriptionBox.visible = this.visible(this.descriptionY, descHeight);
        }
        this.nameRowY = sy + this.nameOffsetY;
        // The delete icon is right-aligned 8 pixels inside rightX. The pencil and alias box are
        // placed relative to the name row.
        this.deleteIconX = this.rightX - NAME_ROW_RIGHT_INSET - DELETE_ICON_WIDTH;
        this.deleteIconY = this.nameRowY + 3;
        this.pencilY = this.nameRowY + 4;
        if (this.aliasBox != null) {
            this.aliasBox.setX(this.aliasX);
            this.aliasBox.setY(this.nameRowY + 4);
            this.aliasBox.setWidth(Math.max(1, this.nameRowRight() - this.aliasX));
            this.aliasBox.visible = this.aliasEditing && this.visible(this.nameOffsetY, 14);
        }
        if (this.typeButton != null) {
            this.typeButton.setX(this.centerX + GAP);
            this.typeButton.setY(sy + this.typeY);
            this.typeButton.setWidth(Math.max(24, Math.max(1, this.centerWidth - PAD)));
            this.typeButton.visible = this.visible(this.typeY, TYPE_BUTTON_HEIGHT);
        }
        this.ghostOneX = this.centerX + GAP;
        this.ghostTwoX = this.ghostOneX + SLOT + 6;
        this.ghostY = sy + this.frequencyY;
        // Frequency slots are enabled only once the screen reports loaded, and the screen is told
        // which binding's frequencies to show.
        this.screen.setFrequencySlotsActive(this.screen.loaded());
        this.screen.syncFrequencySelection(this.selected.key());
        for (int i = 0; i < this.toggles.size(); i++) {
            AfnToggleButton toggle = this.toggles.get(i);
            toggle.setX(this.centerX + GAP);
            toggle.setY(sy + this.toggleOffsets.get(i));
            toggle.setWidth(Math.max(1, this.centerWidth - PAD));
            toggle.visible = this.visible(this.toggleOffsets.get(i), toggle.getHeight());
        }
    }

    /**
     * Maps a point to cell 0 or 1 using the positions from the last reflow. It returns -1 when
     * nothing is selected, the screen is not loaded, or the point misses both cells.
     */
    int frequencyCellIndexAt(double mouseX, double mouseY) {
        if (this.selected == null || !this.screen.loaded()) {
            return -1;
        }
        if (inside(mouseX, mouseY, this.ghostOneX, this.ghostY, SLOT, SLOT)) {
            return 0;
        }
        if (inside(mouseX, mouseY, this.ghostTwoX, this.ghostY, SLOT, SLOT)) {
            return 1;
        }
        return -1;
    }

    void renderFrequencyCell(GuiGraphics graphics, int index, int mouseX, int mouseY) {
        int sx = index == 0 ? this.ghostOneX : this.ghostTwoX;
        // Skips the cell when its top-left corner lies outside the editor rectangle, as happens
        // once it is scrolled away.
        if (!inside(sx, this.ghostY, this.centerX, this.y, this.centerWidth, this.height)) {
            return;
        }
        this.screen.drawSlotFrame(graphics, sx, this.ghostY);
        ItemStack stack = this.displayedFrequency(index);
        if (!stack.isEmpty()) {
            graphics.renderItem(stack, sx + 1, this.ghostY + 1);
        }
        if (inside(mouseX, mouseY, sx, this.ghostY, SLOT, SLOT)) {
            // Hover highlight, inset one pixel inside the slot frame.
            graphics.fill(sx + 1, this.ghostY + 1, sx + SLOT - 1, this.ghostY + SLOT - 1, 0x55FFFFFF);
        }
    }

    /** 有真实槽位内容时只显示真实物品；槽位为空时才回退到绑定里的显示镜像。 */
    ItemStack displayedFrequency(int index) {
        ItemStack stack = this.screen.frequencySlotStack(index);
        if (stack.isEmpty() && this.selected != null) {
            return index == 0 ? this.selected.firstFrequency().display() : this.selected.secondFrequency().display();
        }
        return stack;
    }

    void predictFrequencyClick(int index, ItemStack carried) {
        // 只接受空手或频段板，且只写入与当前显示不同的内容。
        if (this.selected == null || index < 0 || index > 1) {
            return;
        }
        if (!carried.isEmpty() && !AFNChannelApi.isFrequencyBoard(carried)) {
            return;
        }
        // Stores a single-count copy, so the mirror never holds the carried stack's count or the
        // carried instance itself.
        ItemStack next = carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1);
        AfnHousekeeperDraft.FrequencySlot slot =
            index == 0 ? this.selected.firstFrequency() : this.selected.secondFrequency();
        // The comparison is by item and components and ignores count.
        if (ItemStack.isSameItemSameComponents(slot.display(), next)) {
            return;
        }
        slot.setDisplay(next);
        this.screen.markDirty();
    }

    @Override
    void containerTick() {
        // Slot activity is refreshed even when nothing is selected or editing is not allowed.
        this.screen.setFrequencySlotsActive(this.screen.loaded());
        if (this.selected == null || !this.screen.canEdit()) {
            return;
        }
        ItemStack first = this.screen.frequencySlotStack(0);
        ItemStack second = this.screen.frequencySlotStack(1);
        this.adoptFrequency(this.selected.firstFrequency(), first);
        this.adoptFrequency(this.selected.secondFrequency(), second);
        // While the delay counts down no resync is considered, so requests are at least 40 ticks
        // apart.
        if (this.mirrorRepairDelay > 0) {
            this.mirrorRepairDelay--;
            return;
        }
        if (!this.needsMirror(first, second)) {
            return;
        }
        // A different key restarts the attempt count, so each binding gets up to three requests.
        // Only one key is remembered, so switching back to an earlier binding restarts its count
        // too.
        if (!this.selected.key().equals(this.mirrorRepairKey)) {
            this.mirrorRepairKey = this.selected.key();
            this.mirrorRepairAttempts = 0;
        }
        if (this.mirrorRepairAttempts >= MIRROR_REPAIR_MAX_ATTEMPTS) {
            return;
        }
        this.mirrorRepairDelay = MIRROR_REPAIR_TICKS;
        this.mirrorRepairAttempts++;
        // 槽位为空而镜像仍有内容时，按当前绑定重新请求同步，次数有限。
        this.screen.syncFrequencySelection(this.selected.key(), true);
    }

    /**
     * Copies a non-empty live slot into the mirror when the two differ by item or components, then
     * marks the draft dirty.
     */
    private void adoptFrequency(AfnHousekeeperDraft.FrequencySlot slot, ItemStack live) {
        if (ItemStack.isSameItemSameComponents(slot.display(), live)) {
            return;
        }
        if (live.isEmpty()) {
            // 空槽不覆盖已有的显示镜像。
            return;
        }
        slot.setDisplay(live);
        this.screen.markDirty();
    }

    /**
     * True when either slot is empty while its mirror still holds an item.
     */
    private boolean needsMirror(ItemStack first, ItemStack second) {
        return first.isEmpty() && !this.selected.firstFrequency().display().isEmpty()
            || second.isEmpty() && !this.selected.secondFrequency().display().isEmpty();
    }

    /** 标题行右边界，留出删除图标的位置。 */
    private int nameRowRight() {
        // With the given constants this is rightX - 26.
        return this.rightX - NAME_ROW_RIGHT_INSET - DELETE_ICON_WIDTH
            - NAME_TEXT_OFFSET;
    }

    /** 显示可截断的实时名称；仅编辑态显示 `EditBox` 完整文本。 */
    private String displayName() {
        return this.selected != null && !this.selected.alias().isBlank()
            ? this.selected.alias() : "未命名";
    }

    /** 铅笔作为同一编辑入口：至少保留常驻占位，文本短时才贴合真实名称。 */
    private int pencilAnchorX() {
        // Rightmost pencil position, PENCIL_GAP left of the delete icon; with the given constants
        // this is rightX - 36.
        return this.deleteIconX - PENCIL_GAP - PENCIL_WIDTH;
    }

    /**
     * Trims the display name to the space between aliasX and the pencil anchor, minus the text
     * offset.
     */
    private String fittedName() {
        return this.screen.fitText(
            this.displayName(), Math.max(1, this.pencilAnchorX() - this.aliasX - NAME_TEXT_OFFSET)
        );
    }

    /**
     * The pencil follows the end of the fitted name plus 4 pixels but never passes the anchor. A
     * 30 pixel name at aliasX 100 puts it at 134 when the anchor is further right.
     */
    private int pencilX() {
        int textEnd = this.aliasX + this.screen.uiFont().width(this.fittedName()) + NAME_TEXT_OFFSET;
        return Math.min(textEnd, this.pencilAnchorX());
    }

    private boolean visible(int offset, int itemHeight) {
        return offset >= this.scrollY && offset < this.scrollY + this.height;
    }

    /**
     * Description height is the inner text height plus padding, clamped to 18..53; an inner height
     * of 20 gives 28.
     */
    private int editorHeight(ViewportMultiLineEditBox box) {
        if (box == null) {
            return 53;
        }
        return Math.min(53, Math.max(18, box.getInnerHeight() + PAD));
    }

    @Override
    boolean scrollbarOffsetChanged(String key) {
        if ("channelList".equals(key)) {
            return true;
        }
        if (!"channelEditor".equals(key)) {
            return false;
        }
        this.scrollY = this.screen.channelEditorOffset();
        this.reflow();
        return true;
    }

    /**
     * The list scrollbar counts in rows: the content is the binding count, the viewport is
     * listVisible, and each step is one row.
     */
    private void configureListScrollbar() {
        List<AfnHousekeeperDraft.Binding> values = this.screen.draft().bindings();
        this.screen.configureScrollbar(
            "channelList", this.leftX, this.listTop, Math.max(1, this.leftWidth - 9),
            Math.max(1, this.listVisible * ROW), this.screen.scrollbarColumnRightOf(this.leftRuleX()), this.screen.panelBodyTop(), this.bodyHeight(),
            values.size(), this.listVisible, 1,
            this.screen::channelListOffset, this.screen::setChannelListOffset
        );
    }

    @Override
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.drawDividers(graphics);
        this.drawBindingList(graphics, mouseX, mouseY);
        if (this.selected == null) {
            AfnHousekeeperScreen.drawCentered(
                graphics, this.screen.uiFont(), Component.literal("点击左下角 + 新增信道"),
                this.centerX + this.centerWidth / 2, this.y + 48, AfnHousekeeperScreen.PANEL_TEXT_COLOR
            );
            return;
        }
        // Everything up to disableScissor is clipped to the editor, so enable and disable must
        // stay paired.
        graphics.enableScissor(this.centerX, this.y, this.centerX + this.centerWidth, this.y + this.height);
        int sy = this.y - this.scrollY;
        // While editing, the EditBox shows the name instead of this fitted text.
        if (!this.aliasEditing) {
            graphics.drawString(
                this.screen.uiFont(), this.fittedName(), this.aliasX, this.nameRowY + 4,
                AfnHousekeeperScreen.PANEL_TEXT_COLOR, false);
        }
        if (this.screen.canEdit()) {
            this.screen.drawSprite(
                graphics, this.pencilX(), this.pencilY, PENCIL_SOURCE_X, PENCIL_SOURCE_Y,
                PENCIL_WIDTH, PENCIL_HEIGHT
            );
        }
        this.screen.drawMaidControlIcon(
            graphics, this.deleteIconX, this.deleteIconY, DELETE_ICON_SOURCE_X,
            this.screen.canEdit()
        );
        // Section labels sit 9 pixels above their fields, inside the LABEL_TO_FIELD gap reserved
        // by reflow.
        graphics.drawString(this.screen.uiFont(), "用途 / 语义", this.centerX + GAP, sy + this.descriptionY - 9, AfnHousekeeperScreen.PANEL_TEXT_COLOR, false);
        graphics.drawString(this.screen.uiFont(), "类型", this.centerX + GAP, sy + this.typeY - 9, AfnHousekeeperScreen.PANEL_TEXT_COLOR, false);
        graphics.drawString(this.screen.uiFont(), "激活频率", this.centerX + GAP, sy + this.frequencyY - 9, AfnHousekeeperScreen.PANEL_TEXT_COLOR, false);
        this.renderFrequencyCell(graphics, 0, mouseX, mouseY);
        this.renderFrequencyCell(graphics, 1, mouseX, mouseY);
        graphics.disableScissor();
        Component footer = this.screen.pageStatusText();
        // Drawn only when the status text is not blank; its colour depends on channelDirty.
        if (!footer.getString().isBlank()) {
            graphics.drawString(
                this.screen.uiFont(), this.screen.fitText(footer.getString(), Math.max(1, this.rightX - this.centerX - GAP)),
                this.centerX + GAP, this.actionY + 5,
                this.screen.channelDirty() ? 0xFFB34F45 : 0xFF657B57, false
            );
        }
    }

    private void drawDividers(GuiGraphics graphics) {
        int ruleTop = this.screen.panelBodyTop();
        int ruleHeight = this.bodyHeight();
        this.screen.drawVerticalDivider(graphics, this.leftRuleX(), ruleTop, ruleHeight);
        // 仅在物品栏可见时绘制右侧分割线。
        if (this.screen.inventoryRailVisible()) {
            this.screen.drawVerticalDivider(graphics, this.rightRuleX(), ruleTop, ruleHeight);
        }
    }

    /**
     * Called from renderOverlay, so the column titles are drawn after the page body.
     */
    private void drawSectionHeaders(GuiGraphics graphics) {
        int top = this.screen.panelBodyTop();
        this.screen.drawVerticalDivider(graphics, this.leftRuleX(), top, this.bodyHeight());
        if (this.screen.inventoryRailVisible()) {
            this.screen.drawVerticalDivider(graphics, this.rightRuleX(), top, this.bodyHeight());
        }
        graphics.drawString(this.screen.uiFont(), "信道", this.leftX + GAP, this.screen.sectionTitleY(), AfnHousekeeperScreen.PANEL_TEXT_COLOR, false);
        if (this.screen.inventoryRailVisible()) {
            graphics.drawString(this.screen.uiFont(),
                Component.translatable("gui.touhou_little_maid_afn.inventory"),
                this.rightRuleX() + GAP, this.screen.sectionTitleY(), AfnHousekeeperScreen.PANEL_TEXT_COLOR, false);
        }
    }

    /** 左列与中间列之间的分割线位置。 */
    private int leftRuleX() {
        return this.centerX - 2;
    }

    /** 中间列右侧的分割线位置。 */
    private int rightRuleX() {
        return this.rightX - 2;
    }

    /** 列分割线高度只覆盖 GUI 内部面板体。 */
    private int bodyHeight() {
        return Math.max(1, this.screen.panelBodyBottom() - this.screen.panelBodyTop());
    }

    private void drawBindingList(GuiGraphics graphics, int mouseX, int mouseY) {
        List<AfnHousekeeperDraft.Binding> values = this.screen.draft().bindings();
        int top = this.listTop;
        int visible = this.listVisible;
        // Clamps the stored list offset to the range 0 to size - visible before drawing. With 10
        // bindings and 6 visible rows, an offset of 9 draws from index 4.
        int offset = Math.max(0, Math.min(this.screen.channelListOffset(), Math.max(0, values.size() - visible)));
        for (int i = 0; i < visible && offset + i < values.size(); i++) {
            AfnHousekeeperDraft.Binding binding = values.get(offset + i);
            int rowY = top + i * ROW;
            // The active row is found by matching keys, not by object identity.
            boolean active = this.selected != null && this.selected.key().equals(binding.key());
            boolean hovered = inside(mouseX, mouseY, this.leftX, rowY, this.leftWidth, ROW);
            this.screen.drawListFrame(
                graphics, this.leftX, rowY, Math.max(1, this.leftWidth), ROW - 1,
                active || hovered
            );
            String label = binding.alias().isBlank() ? "未命名" : binding.alias();
            int listTextWidth = Math.max(1, this.leftWidth - 6);
            AfnHousekeeperScreen.drawCentered(
                graphics, this.screen.uiFont(), Component.literal(this.screen.fitText(label, listTextWidth)),
                this.leftX + this.leftWidth / 2, rowY + 3, 0xFF51483E
            );
        }
        // The add icon is always drawn, with the edit flag passed along to the icon.
        this.screen.drawMaidControlIcon(
            graphics, this.leftX, this.addButtonY, PLUS_ICON_SOURCE_X, this.screen.canEdit()
        );
    }

    @Override
    void renderOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.drawSectionHeaders(graphics);
        if (!this.typeMenuOpen || this.typeButton == null || this.selected == null) {
            return;
        }
        int mx = this.typeButton.getX();
        int my = this.typeButton.getY() + this.typeButton.getHeight();
        int menuWidth = this.typeButton.getWidth();
        graphics.pose().pushPose();
        // Raises the popup to z 220 so it draws above the page widgets.
        graphics.pose().translate(0.0F, 0.0F, 220.0F);
        // Popup rows are 14 pixels tall, placed directly below the type button and as wide as it.
        graphics.fill(mx, my, mx + menuWidth, my + 14 * TYPES.size(), 0xFFF4E9D1);
        graphics.renderOutline(mx, my, menuWidth, 14 * TYPES.size(), 0xFF6A5A49);
        for (int i = 0; i < TYPES.size(); i++) {
            AfnHousekeeperDraft.ValueHint type = TYPES.get(i);
            int rowY = my + i * 14;
            if (type == this.selected.valueHint()) {
                graphics.fill(mx + 1, rowY + 1, mx + menuWidth - 1, rowY + 13, 0xFFD9C69E);
            }
            graphics.drawString(this.screen.uiFont(), type.label(), mx + 5, rowY + 3, 0xFF51483E, false);
        }
        graphics.pose().popPose();
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (this.typeMenuOpen) {
            // 弹层打开时只处理菜单命中，不让底层控件同帧触发。
            if (button == 0 && this.typeButton != null) {
                int mx = this.typeButton.getX();
                int my = this.typeButton.getY() + this.typeButton.getHeight();
                int menuWidth = this.typeButton.getWidth();
                if (inside(mouseX, mouseY, mx, my, menuWidth, 14 * TYPES.size())) {
                    // Row index from the offset below the button; a click 30 pixels down picks
                    // TYPES.get(2).
                    int index = (int) ((mouseY - my) / 14.0);
                    if (this.screen.canEdit() && index >= 0 && index < TYPES.size()) {
                        this.applyValueHint(TYPES.get(index));
                    }
                }
            }
            // Any click while the menu is open closes it and is consumed, whether it hit a row or
            // not.
            this.typeMenuOpen = false;
            return true;
        }
        // The pencil is tested before the delete icon and the name row, all only inside the
        // editor's clip area. Its hit box is 16x15, starting 3 pixels left of and above the sprite.
        if (button == 0 && this.selected != null
            && inside(mouseX, mouseY, this.centerX, this.y, this.centerWidth, this.height)) {
            if (this.screen.canEdit()
                && inside(mouseX, mouseY, this.pencilX() - 3, this.pencilY - 3, PENCIL_HIT_WIDTH, PENCIL_HIT_HEIGHT)) {
                this.beginAliasEditing();
                return true;
            }
            if (this.screen.canEdit()
                && inside(mouseX, mouseY, this.deleteIconX, this.deleteIconY, DELETE_ICON_WIDTH, DELETE_ICON_HEIGHT)) {
                this.removeBinding();
                return true;
            }
            if (!this.aliasEditing && this.insideNameRow(mouseX, mouseY)) {
                // 标题行其余区域同样进入编辑。
                this.beginAliasEditing();
                return true;
            }
        }
        // A click outside the name row ends alias editing, and the same click still goes on to the
        // list and add-button checks.
        if (this.aliasEditing && !this.insideNameRow(mouseX, mouseY)) {
            this.endAliasEditing();
        }
        if (button == 0 && inside(mouseX, mouseY, this.leftX, this.listTop, this.leftWidth, this.listVisible * ROW)) {
            // Row plus the stored list offset gives the binding index. The bounds check drops
            // clicks below the last binding.
            int row = (int) ((mouseY - this.listTop) / ROW);
            int index = this.screen.channelListOffset() + row;
            if (row >= 0 && row < this.listVisible && index >= 0 && index < this.screen.draft().bindings().size()) {
                this.screen.setSelectedBindingKey(this.screen.draft().bindings().get(index).key());
                // 切换选择时列表与编辑器的滚动偏移一并归零。
                this.screen.setChannelListOffset(0);
                this.screen.setChannelEditorOffset(0);
                this.screen.refreshPage();
                return true;
            }
        }
        // The add hit box starts at the icon's corner and is 18x16 pixels.
        if (button == 0 && inside(mouseX, mouseY, this.leftX, this.addButtonY, PLUS_HIT_WIDTH, PLUS_HIT_HEIGHT)) {
            this.addBinding();
            return true;
        }
        return false;
    }

    @Override
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (this.aliasEditing
            && (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER
                || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            this.endAliasEditing();
            return true;
        }
        return false;
    }

    /**
     * Shows the box and gives it both widget focus and screen focus so typing reaches it. Calling
     * it again while already editing does nothing.
     */
    private void beginAliasEditing() {
        if (!this.screen.canEdit() || this.aliasBox == null || this.aliasEditing) {
            return;
        }
        this.aliasEditing = true;
        this.aliasBox.visible = this.visible(28, 14);
        this.aliasBox.setFocused(true);
        this.screen.setFocused(this.aliasBox);
    }

    /**
     * Hides and unfocuses the box, and clears screen focus only if the box held it.
     */
    private void endAliasEditing() {
        if (!this.aliasEditing) {
            return;
        }
        this.aliasEditing = false;
        if (this.aliasBox != null) {
            this.aliasBox.setFocused(false);
            this.aliasBox.visible = false;
        }
        if (this.screen.getFocused() == this.aliasBox) {
            this.screen.setFocused(null);
        }
    }

    /**
     * The name row hit area runs from aliasX to nameRowRight and is 18 pixels tall.
     */
    private boolean insideNameRow(double mouseX, double mouseY) {
        return inside(
            mouseX, mouseY, this.aliasX, this.nameRowY,
            Math.max(1, this.nameRowRight() - this.aliasX), 18
        );
    }

    @Override
    boolean mouseScrolled(double mouseX, double mouseY, double horizontalDelta, double verticalDelta) {
        if (verticalDelta == 0.0) {
            return false;
        }
        if (this.typeButton != null && this.typeButton.visible && this.selected != null
            && inside(
                mouseX, mouseY, this.typeButton.getX(), this.typeButton.getY(),
                this.typeButton.getWidth(), this.typeButton.getHeight()
            )) {
            if (this.screen.canEdit()) {
                int index = TYPES.indexOf(this.selected.valueHint());
                // Wheel down steps forward and wheel up steps back, wrapping around. From index 0,
                // scrolling up gives (0 - 1 + 6) % 6 = 5, the last type. An unknown current type
                // counts as index 0.
                int next = ((index < 0 ? 0 : index) + (verticalDelta < 0.0 ? 1 : -1) + TYPES.size()) % TYPES.size();
                this.applyValueHint(TYPES.get(next));
            }
            return true;
        }
        // The description box gets the wheel only when its text is taller than the box.
        if (this.descriptionBox != null && this.descriptionBox.isMouseOver(mouseX, mouseY)
            && this.descriptionBox.getInnerHeight() > this.descriptionBox.getHeight()) {
            return this.descriptionBox.mouseScrolled(mouseX, mouseY, horizontalDelta, verticalDelta);
        }
        // The list responds across the full editor height, not just the row area, and moves one
        // row per wheel step.
        if (inside(mouseX, mouseY, this.leftX, this.y, this.leftWidth, this.height)) {
            int max = Math.max(0, this.screen.draft().bindings().size() - this.listVisible);
            int next = Math.max(
                0, Math.min(max, this.screen.channelListOffset() + (verticalDelta < 0.0 ? 1 : -1))
            );
            if (next != this.screen.channelListOffset()) {
                this.screen.setChannelListOffset(next);
                this.screen.refreshPage();
            }
            return true;
        }
        return false;
    }

    /**
     * Two fixed hint lines about the frequency cells; they do not depend on the selected binding.
     */
    List<Component> frequencyHint() {
        return List.of(
            Component.literal("拿起频段板后点击复制到此处"),
            Component.literal("按空格编辑槽内频段板；空手点击清空")
        );
    }

    private static boolean inside(double mx, double my, int rx, int ry, int rw, int rh) {
        return mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
    }

    /**
     * A null result from addBinding leaves everything unchanged. Otherwise the new binding is
     * selected, both offsets are reset and the page is rebuilt.
     */
    private void addBinding() {
        if (!this.screen.canEdit()) {
            return;
        }
        AfnHousekeeperDraft.Binding added = this.screen.draft().addBinding();
        if (added == null) {
            return;
        }
        this.screen.setSelectedBindingKey(added.key());
        this.screen.setChannelListOffset(0);
        this.screen.setChannelEditorOffset(0);
        this.screen.markDirty();
        this.screen.refreshPage();
    }

    /**
     * Removes the selected binding along with each trigger, logistics profile and stock profile
     * that refers to its key.
     */
    private void removeBinding() {
        if (this.selected == null || !this.screen.canEdit()) {
            return;
        }
        String key = this.selected.key();
        this.screen.draft().bindings().remove(this.selected);
        this.screen.draft().triggers().removeIf(rule -> key.equals(rule.inputBindingKey()));
        this.screen.draft().logisticsProfiles().removeIf(profile -> key.equals(profile.dispatchBindingKey()));
        this.screen.draft().stockProfiles()
            .removeIf(profile -> key.equals(profile.triggerBindingKey()) || key.equals(profile.resultBindingKey()));
        List<AfnHousekeeperDraft.Binding> remaining = this.screen.draft().bindings();
        // 删除后重新选择首个绑定，并将列表与编辑器偏移归零。
        this.screen.setSelectedBindingKey(remaining.isEmpty() ? "" : remaining.getFirst().key());
        this.screen.setChannelListOffset(0);
        this.screen.setChannelEditorOffset(0);
        this.screen.markDirty();
        this.screen.refreshPage();
    }

    /**
     * Returns the binding whose key matches the screen's selected key. Otherwise it falls back to
     * the first binding and stores its key, or returns null when the list is empty.
     */
    private AfnHousekeeperDraft.Binding select(List<AfnHousekeeperDraft.Binding> values) {
        for (AfnHousekeeperDraft.Binding value : values) {
            if (value.key().equals(this.screen.selectedBindingKey())) {
                return value;
            }
        }
        if (!values.isEmpty()) {
            this.screen.setSelectedBindingKey(values.getFirst().key());
            return values.getFirst();
        }
        return null;
    }

    private static AfnHousekeeperDraft.ValueHint matchValueHint(String text) {
        String safe = text == null ? "" : text.strip();
        if (safe.isEmpty()) {
            return null;
        }
        for (AfnHousekeeperDraft.ValueHint type : TYPES) {
            if (type.label().equals(safe) || type.name().equalsIgnoreCase(safe)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Stores the type only when it changes, so reapplying the current type does not mark the draft
     * dirty; the dropdown label is refreshed either way.
     */
    private void applyValueHint(AfnHousekeeperDraft.ValueHint type) {
        if (this.selected == null || type == null || !this.screen.canEdit()) {
            return;
        }
        if (this.selected.valueHint() != type) {
            this.selected.setValueHint(type);
            this.screen.markDirty();
        }
        // 用所选类型刷新下拉按钮标签。
        this.screen.setDropdownLabel(this.typeButton, type.label());
    }

}
