/*
 * Client-side editor screen for a housekeeper configuration draft, built on a container menu whose
 * frequency slots it never draws itself and whose player inventory slots it shows only in a side
 * rail. Each `init` sizes the panel, builds one tab per `Page`, and creates the active page
 * object, which adds its widgets and scrollbars back through the factory methods here. Only the
 * first `init` sends a load request. `containerTick` then runs the auto-save countdown and the
 * load and save timeouts, while `acceptSnapshot` accepts only the reply whose request id and
 * session token match what is pending. Input goes first to an open confirmation dialog, then to
 * registered scrollbars and the page, and only then to vanilla container handling.
 */
package com.daltedex.maid.client;

import com.daltedex.maid.config.BehaviorOutputSyntax;
import com.daltedex.maid.config.ChannelExpr;
import com.daltedex.maid.config.TriggerValueCondition;
import com.daltedex.maid.menu.AfnHousekeeperMenu;
import com.daltedex.maid.network.AfnHousekeeperDraft;
import com.daltedex.maid.network.AfnHousekeeperPackets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public final class AfnHousekeeperScreen extends AbstractContainerScreen<AfnHousekeeperMenu> {
    /**
     * Ticks to wait after a load reply with status "rate_limited" before `containerTick` sends
     * another load request.
     */
    private static final int LOAD_RETRY_DELAY_TICKS = 40;
    /**
     * Countdown in ticks from the last edit to an automatic silent save; `markDirty` resets it to
     * this value on every edit, so continuous typing keeps pushing the save back.
     */
    private static final int AUTO_SAVE_DELAY_TICKS = 20;
    /**
     * Ticks a load request may stay unanswered before `containerTick` sets "load_timeout" and
     * sends a new request under a fresh id, so a late reply to the old id is ignored.
     */
    private static final int LOAD_TIMEOUT_TICKS = 100;
    /**
     * Single atlas that holds the panel frame and every sprite; each blit in this class passes its
     * full size of 822 by 288 texels.
     */
    private static final ResourceLocation HOUSEKEEPER_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "touhou_little_maid_afn",
            "textures/gui/maid_editor.png"
    );

    private static final int HOUSEKEEPER_TEXTURE_WIDTH = 822;
    private static final int HOUSEKEEPER_TEXTURE_HEIGHT = 288;
    /**
     * Size of the panel frame in the atlas; `drawPanelNineSlice` stretches or squeezes its middle
     * to the current editor size.
     */
    private static final int HOUSEKEEPER_PANEL_WIDTH = 476;
    private static final int HOUSEKEEPER_PANEL_HEIGHT = 272;
    private static final int HOUSEKEEPER_FRAME_SIDE = 8;
    private static final int HOUSEKEEPER_FRAME_TOP = 31;
    private static final int HOUSEKEEPER_FRAME_BOTTOM = 16;
    private static final int PANEL_TITLE_Y = 4;
    /**
     * Tab strip bounds in atlas coordinates, converted with `scalePanelX`; with a 476-wide panel
     * the strip spans source x 16 to 459.
     */
    private static final int TAB_STRIP_LEFT = HOUSEKEEPER_FRAME_SIDE + 8;
    /**
     * The right bound sits 9 texels inside the frame side, the same width as
     * `SCROLLBAR_SIDE_WIDTH`.
     */
    private static final int TAB_STRIP_RIGHT = HOUSEKEEPER_PANEL_WIDTH - HOUSEKEEPER_FRAME_SIDE - 9;
    private static final int TAB_STRIP_TOP = HOUSEKEEPER_FRAME_SIDE + 8;
    private static final int TAB_TEXT_COLOR = 0xFFC9B096;
    private static final int TAB_HOVER_TEXT_COLOR = 0xFFF6EEDC;
    private static final int TAB_SELECTED_TEXT_COLOR = 0xFFF6EEDC;
    private static final int TAB_SELECTED_UNDERLINE = 0xFFF6EEDC;
    static final int PANEL_TEXT_COLOR = 0xFFF6EEDC;
    static final int PANEL_TEXT_DIM_COLOR = 0xFFD8C3A5;
    /**
     * Source rectangle of the text input frame, drawn through `drawNineSlice` with a 2-texel edge.
     */
    private static final int INPUT_SOURCE_X = 512;
    private static final int INPUT_SOURCE_Y = 72;
    private static final int INPUT_SOURCE_WIDTH = 103;
    private static final int INPUT_SOURCE_HEIGHT = 18;
    private static final int LIST_SOURCE_X = 512;
    private static final int LIST_SOURCE_Y = 101;
    /**
     * The selected list frame sits directly under the normal one in the atlas: y 120 instead of
     * 101, the same 18-texel height plus one texel.
     */
    private static final int LIST_SOURCE_SELECTED_Y = 120;
    private static final int LIST_SOURCE_WIDTH = 77;
    private static final int LIST_SOURCE_HEIGHT = 18;
    /**
     * Panel body left and right edges in atlas coordinates, scaled by `panelBodyLeft` and
     * `panelBodyRight`.
     */
    private static final int PANEL_BODY_SOURCE_LEFT = 20;
    private static final int PANEL_BODY_SOURCE_RIGHT = 455;
    private static final int DIVIDER_SOURCE_X = 708;
    private static final int DIVIDER_SOURCE_Y = 27;
    private static final int DIVIDER_SOURCE_WIDTH = 2;
    private static final int DIVIDER_SOURCE_HEIGHT = 224;
    private static final int SLOT_SOURCE_X = 728;
    private static final int SLOT_SOURCE_Y = 46;
    private static final int SLOT_SOURCE_SIZE = 18;
    /**
     * Blank button sprite; the disabled variant uses the row 14 texels lower, and
     * `drawMaidControlIcon` uses the same two rows.
     */
    private static final int BLANK_BUTTON_SOURCE_X = 640;
    private static final int BLANK_BUTTON_SOURCE_Y = 27;
    private static final int BLANK_BUTTON_DISABLED_SOURCE_Y = 41;
    private static final int BLANK_BUTTON_SOURCE_WIDTH = 30;
    private static final int BLANK_BUTTON_SOURCE_HEIGHT = 13;
    /**
     * Source position of the 5 by 20 scrollbar thumb, the only scrollbar part
     * `renderPageScrollbar` draws.
     */
    private static final int SCROLLBAR_THUMB_SOURCE_X = 485;
    private static final int SCROLLBAR_THUMB_SOURCE_Y = 31;
    private static final int SCROLLBAR_SIDE_WIDTH = 9;
    private static final int SCROLLBAR_THUMB_WIDTH = 5;
    private static final int SCROLLBAR_THUMB_HEIGHT = 20;
    private static final int CONFIRM_DIALOG_MAX_WIDTH = 220;
    private static final int CONFIRM_DIALOG_MIN_WIDTH = 140;
    private static final int CONFIRM_DIALOG_PADDING = 9;
    private static final int CONFIRM_BUTTON_WIDTH = 48;
    private static final int CONFIRM_BUTTON_HEIGHT = 15;
    private static final int CONFIRM_BUTTON_GAP = 8;
    /**
     * Z translation applied to the confirmation layer so that its fill and buttons cover slot
     * items and tooltips drawn earlier in the frame.
     */
    private static final int CONFIRM_LAYER_Z = 500;
    private static final int EDITOR_MAX_WIDTH = HOUSEKEEPER_PANEL_WIDTH;
    private static final int EDITOR_MAX_HEIGHT = HOUSEKEEPER_PANEL_HEIGHT;
    private static final int EDITOR_MARGIN = 8;
    private static final int EDITOR_HEADER_HEIGHT = HOUSEKEEPER_FRAME_TOP;
    private static final int EDITOR_CONTENT_PADDING = 14;
    private static final int EDITOR_TAB_HEIGHT = 15;
    private static final int EDITOR_TAB_GAP = 3;
    private static final int DESIRED_WORKSPACE_HEIGHT = 224;
    /**
     * `inventoryRailVisible` compares the editor width with this value minus 115, that is 445, so
     * the rail shows only when the screen is at least 461 wide after the two 8-pixel margins.
     */
    private static final int PLAYER_INVENTORY_LAYOUT_WIDTH = 560;
    /**
     * Rail offsets are relative to `leftPos` and `topPos`, so the rail follows the extra 3-pixel
     * `topPos` shift that `init` applies when the rail is visible.
     */
    private static final int INVENTORY_RAIL_BACKGROUND_X = 359;
    private static final int INVENTORY_RAIL_BACKGROUND_Y = 58;
    private static final int INVENTORY_RAIL_WIDTH = 78;
    private static final int INVENTORY_RAIL_HEIGHT = 178;
    private static final int INVENTORY_RAIL_TOP_OFFSET = 0;
    private static final int HOUSEKEEPER_INPUT_EDGE = 2;

    /**
     * Kept across `rebuildWidgets`, because `init` reads it to choose the page and the selected
     * tab.
     */
    private Page activePage = Page.CHANNELS;
    private int editorX;
    private int editorY;
    private int editorWidth;
    private int editorHeight;
    /**
     * Content bounds are recomputed in every `init`; pages read them through `contentX`,
     * `contentY`, `contentRight` and `contentBottom`.
     */
    private int editorContentX;
    private int editorContentY;
    private int editorContentBottom;
    private int editorContentRight;
    /**
     * Working copy edited by the page widgets; load replies, and save replies with a reload
     * status, replace it with a copy of the server draft.
     */
    private AfnHousekeeperDraft draft = new AfnHousekeeperDraft();
    private AfnConfigPage page;
    /**
     * Set by the first `init` so that the `init` calls made by later `rebuildWidgets` do not send
     * more load requests.
     */
    private boolean requested;
    private boolean loaded;
    private boolean canEdit;
    private boolean dirty;
    /**
     * True while a load cycle is in progress; only then does the rate-limit retry in
     * `containerTick` fire.
     */
    private boolean loadRecoveryActive;
    private boolean loadRequestPending;
    /**
     * Id of the outstanding load request; a load reply is accepted only if it carries exactly this
     * id.
     */
    private long pendingLoadRequestId;
    /**
     * Starts at a random non-zero value, because an id of 0 in a reply means "not a load reply" or
     * "not a save reply".
     */
    private long nextLoadRequestId = nonZeroRequestId();
    private int loadRequestAge;
    private int loadRetryTicks;
    /**
     * Scroll offsets live on the screen rather than on the page object, so they survive the page
     * being recreated by `rebuildWidgets`.
     */
    private int channelListOffset;
    private int channelEditorOffset;
    private int triggerListOffset;
    private int contextScrollOffset;
    /**
     * Last mouse position seen by `render`; `keyPressed` uses it because key events carry no
     * cursor position.
     */
    private int lastMouseX;
    private int lastMouseY;
    /**
     * Last binding key sent by `syncFrequencySelection`; a repeated call with the same key sends
     * nothing unless `repeat` is set.
     */
    private String sentFrequencySelection = "";
    /**
     * Session granted by a load reply; 0 means none, and both `save` and `syncFrequencySelection`
     * do nothing while it is 0.
     */
    private long sessionToken;
    /**
     * Status code that `statusText` maps to the message shown; it is set by requests, replies,
     * edits and validation.
     */
    private String status = "loading";
    private boolean saveRequestPending;
    private long pendingSaveRequestId;
    private int saveRequestAge;
    private long nextSaveRequestId = nonZeroRequestId();
    /**
     * Selection and dropdown state are kept here so that they survive rebuilds; `repairSelections`
     * re-validates them against each newly loaded draft.
     */
    private String selectedBindingKey = "";
    private String selectedTriggerKey = "";
    private boolean bindingDropdownOpen;
    private int bindingDropdownOffset;
    private boolean triggerBindingDropdownOpen;
    private int triggerBindingDropdownOffset;
    /**
     * A non-null `confirmationAction` means the modal dialog is open; every input handler checks
     * it first.
     */
    private Component confirmationMessage;
    private Runnable confirmationAction;
    private Button confirmationYes;
    private Button confirmationNo;
    /**
     * Auto-save countdown in ticks; -1 means no save is scheduled.
     */
    private int autoSaveDelay = -1;
    /**
     * Copy of the draft taken when the channels page is entered or saved;
     * `setChannelDraftSnapshot` refreshes it and clears `channelDirty`.
     */
    private AfnHousekeeperDraft channelDraftSnapshot;
    private boolean channelDirty;
    /**
     * Cleared in each `init` and refilled by the page through `configureScrollbar`; insertion
     * order decides which scrollbar wins when wheel or click areas overlap.
     */
    private final Map<String, ScrollSpec> pageScrollbars = new LinkedHashMap<>();
    /**
     * Key of the scrollbar whose thumb is being dragged; an empty string means no drag.
     */
    private String draggedScrollbarKey = "";
    /**
     * Distance in pixels from the thumb top to the point where it was grabbed, so dragging keeps
     * that point under the cursor.
     */
    private double scrollbarGrabOffset;

    public AfnHousekeeperScreen(AfnHousekeeperMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        // Editor size is the screen minus an 8-pixel margin on each side, capped at the atlas
        // panel size and kept at least 1; a screen 400 wide gives min(476, 384) = 384.
        editorWidth = Math.min(EDITOR_MAX_WIDTH, Math.max(1, width - (EDITOR_MARGIN * 2)));
        editorHeight = Math.min(EDITOR_MAX_HEIGHT, Math.max(1, height - (EDITOR_MARGIN * 2)));
        // `imageWidth` and `imageHeight` are set before `super.init()` because the base class
        // derives `leftPos` and `topPos` from them; both are then overwritten below.
        this.imageWidth = editorWidth;
        this.imageHeight = editorHeight;
        super.init();
        // Player inventory slots are enabled here even when the rail is hidden; hiding is done by
        // the render and input overrides instead.
        menu.setPlayerSlotsActive(true);

        editorX = (width - editorWidth) / 2;
        // `editorY` is clamped to the margin; `editorX` needs no clamp because `editorWidth`
        // already leaves at least 8 pixels on each side when the screen allows it.
        editorY = Math.max(EDITOR_MARGIN, (height - editorHeight) / 2);
        this.leftPos = editorX;
        this.topPos = editorY;
        // With the rail shown, `topPos`, which slot positions are measured from, moves 3 pixels
        // below the panel top while the panel itself stays at `editorY`.
        if (inventoryRailVisible()) {
            this.topPos = editorY + 3 + INVENTORY_RAIL_TOP_OFFSET;
        }

        editorContentX = editorX + EDITOR_CONTENT_PADDING;
        editorContentY = editorY + EDITOR_HEADER_HEIGHT + 5;
        editorContentRight = editorX + editorWidth - EDITOR_CONTENT_PADDING;
        if (inventoryRailVisible()) {
            // Page content must end 8 pixels left of the inventory rail so that widgets do not
            // overlap the slots.
            editorContentRight = Math.min(editorContentRight, inventoryRailLeft() - 8);
        }
        editorContentBottom = editorY + editorHeight - EDITOR_CONTENT_PADDING;
        // Scrollbars are dropped here because the new page registers its own again during
        // `page.init()`.
        pageScrollbars.clear();

        int tabY = editorY + TAB_STRIP_TOP;
        int stripLeft = scalePanelX(TAB_STRIP_LEFT);
        int stripRight = scalePanelX(TAB_STRIP_RIGHT);
        int pageCount = Page.values().length;
        // Tabs share the scaled strip equally after the gaps; a 476-wide editor gives a strip of
        // 443 pixels, and with two pages and a 3-pixel gap each tab is (443 - 3) / 2 = 220 wide.
        int tabWidth = Math.max(1, (stripRight - stripLeft - EDITOR_TAB_GAP * (pageCount - 1)) / pageCount);
        int x = stripLeft;
        for (Page value : Page.values()) {
            // The tab of the active page is built inactive, so clicking it does nothing; the
            // others call `switchPage`.
            Button tab = new PageTabButton(x, tabY, tabWidth, Component.translatable(value.translationKey),
                value == activePage, ignored -> switchPage(value));
            addRenderableWidget(tab);
            x += tabWidth + EDITOR_TAB_GAP;
        }

        // The first time the channels page is built, its baseline snapshot is taken from the
        // current draft.
        if (activePage == Page.CHANNELS && channelDraftSnapshot == null) {
            channelDraftSnapshot = draft.copy();
        }
        page = switch (activePage) {
            case CHANNELS -> new ChannelConfigPage(this);
            case REMINDERS -> new ReminderCanvasPage(this);
        };
        page.init();

        // The first load is sent only after the page exists, and without a rebuild because the
        // widgets were just created.
        if (!requested) {
            requested = true;
            requestSnapshot(false);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (page != null) {
            page.containerTick();
        }

        // The countdown fires at zero; if editing is not allowed at that moment, the value stays
        // 0, drops to -1 on the next tick, and the save is abandoned.
        if (autoSaveDelay >= 0) {
            autoSaveDelay--;
            if (autoSaveDelay == 0 && canEdit()) {
                if (saveRequestPending) {
                    // An earlier save is still awaiting its reply, so the countdown tries again
                    // on the next tick.
                    autoSaveDelay = 1;
                } else {
                    autoSaveDelay = -1;
                    save(true);
                }
            }
        }

        // A save unanswered for 100 ticks is given up, so that a new save or load can be sent; a
        // late reply then fails the id check in `acceptSnapshot`.
        if (saveRequestPending && ++saveRequestAge >= 100) {
            saveRequestPending = false;
            pendingSaveRequestId = 0L;
            saveRequestAge = 0;
            status = "save_timeout";
            rebuildWidgets();
        }

        // While a rate-limit delay runs, the load timeout is not counted; when the delay reaches
        // zero during a load cycle, a new request is sent.
        if (loadRetryTicks > 0) {
            loadRetryTicks--;
            if (loadRetryTicks == 0 && loadRecoveryActive) {
                requestSnapshot(false);
            }
            return;
        }
        // A timed-out load is resent under a new id, and `requestSnapshot` sets the status to
        // "loading" or "reloading" right away.
        if (loadRequestPending && ++loadRequestAge >= LOAD_TIMEOUT_TICKS) {
            status = "load_timeout";
            requestSnapshot(false);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The frame is drawn first, then the title and rail background, then the page content on
        // top.
        drawPanelNineSlice(graphics);
        drawPanelTitle(graphics);
        renderInventoryBackground(graphics);

        if (page != null) {
            page.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Stretches the atlas panel to the editor size as nine pieces: corners keep their source size,
     * edges stretch along one axis, and the middle stretches both ways. For a 384 by 256 editor,
     * side 8, top 31 and bottom 16 give an inner area of 368 by 209, drawn from a 460 by 225
     * source area.
     */
    private void drawPanelNineSlice(GuiGraphics graphics) {
        int w = Math.max(1, this.editorWidth);
        int h = Math.max(1, this.editorHeight);
        // Border sizes are limited to half the editor size so that the corners cannot overlap on
        // very small screens.
        int side = Math.min(HOUSEKEEPER_FRAME_SIDE, Math.max(1, w / 2));
        int top = Math.min(HOUSEKEEPER_FRAME_TOP, Math.max(1, h / 2));
        int bottom = Math.min(HOUSEKEEPER_FRAME_BOTTOM, Math.max(1, h - top));
        int innerW = Math.max(1, w - side * 2);
        int innerH = Math.max(1, h - top - bottom);
        int sourceInnerW = HOUSEKEEPER_PANEL_WIDTH - HOUSEKEEPER_FRAME_SIDE * 2;
        int sourceInnerH = HOUSEKEEPER_PANEL_HEIGHT - HOUSEKEEPER_FRAME_TOP - HOUSEKEEPER_FRAME_BOTTOM;

        graphics.blit(HOUSEKEEPER_TEXTURE, editorX, editorY, side, top,
            0.0F, 0.0F, side, top, HOUSEKEEPER_TEXTURE_WIDTH, HOUSEKEEPER_TEXTURE_HEIGHT);
        graphics.blit(HOUSEKEEPER_TEXTURE, editorX + side, editorY, innerW, top,
            HOUSEKEEPER_FRAME_SIDE, 0.0F, sourceInnerW, HOUSEKEEPER_FRAME_TOP,
            HOUSEKEEPER_TEXTURE_WIDTH, HOUSEKEEPER_TEXTURE_HEIGHT);
        graphics.blit(HOUSEKEEPER_TEXTURE, editorX + w - side, editorY, side, top,
            HOUSEKEEPER_PANEL_WIDTH - HOUSEKEEPER_FRAME_SIDE, 0.0F, side, top,
            HOUSEKEEPER_TEXTURE_WIDTH, HOUSEKEEPER_TEXTURE_HEIGHT);

        graphics.blit(HOUSEKEEPER_TEXTURE, editorX, editorY + top, side, innerH,
            0.0F, HOUSEKEEPER_FRAME_TOP, HOUSEKEEPER_FRAME_SIDE, sourceInnerH,
            HOUSEKEEPER_TEXTURE_WIDTH, HOUSEKEEPER_TEXTURE_HEIGHT);
        graphics.blit(HOUSEKEEPER_TEXTURE, editorX + side, editorY + top, innerW, innerH,
            HOUSEKEEPER_FRAME_SIDE, HOUSEKEEPER_FRAME_TOP, sourceInnerW, sourceInnerH,
            HOUSEKEEPER_TEXTURE_WIDTH, HOUSEKEEPER_TEXTURE_HEIGHT);
        graphics.blit(HOUSEKEEPER_TEXTURE, editorX + w - side, editorY + top, side, innerH,
            HOUSEKEEPER_PANEL_WIDTH - HOUSEKEEPER_FRAME_SIDE, HOUSEKEEPER_FRAME_TOP, HOUSEKEEPER_FRAME_SIDE, sourceInnerH,
            HOUSEKEEPER_TEXTURE_WIDTH, HOUSEKEEPER_TEXTURE_HEIGHT);

        graphics.blit(HOUSEKEEPER_TEXTURE, editorX, editorY + h - bottom, side, bottom,
            0.0F, HOUSEKEEPER_PANEL_HEIGHT - HOUSEKEEPER_FRAME_BOTTOM, side, HOUSEKEEPER_FRAME_BOTTOM,
            HOUSEKEEPER_TEXTURE_WIDTH, HOUSEKEEPER_TEXTURE_HEIGHT);
        graphics.blit(HOUSEKEEPER_TEXTURE, editorX + side, editorY + h - bottom, innerW, bottom,
            HOUSEKEEPER_FRAME_SIDE, HOUSEKEEPER_PANEL_HEIGHT - HOUSEKEEPER_FRAME_BOTTOM, sourceInnerW,
            HOUSEKEEPER_FRAME_BOTTOM, HOUSEKEEPER_TEXTURE_WIDTH, HOUSEKEEPER_TEXTURE_HEIGHT);
        graphics.blit(HOUSEKEEPER_TEXTURE, editorX + w - side, editorY + h - bottom, side, bottom,
            HOUSEKEEPER_PANEL_WIDTH - HOUSEKEEPER_FRAME_SIDE, HOUSEKEEPER_PANEL_HEIGHT - HOUSEKEEPER_FRAME_BOTTOM,
            side, HOUSEKEEPER_FRAME_BOTTOM, HOUSEKEEPER_TEXTURE_WIDTH, HOUSEKEEPER_TEXTURE_HEIGHT);
    }

    /**
     * Maps an atlas x coordinate to the screen by scaling its distance from the frame side by
     * innerWidth / sourceInnerWidth. With a 384-wide editor, source x 459 becomes editorX + 8 +
     * 451 * 368 / 460 = editorX + 368, using integer division.
     */
    private int scalePanelX(int sourceX) {
        int side = HOUSEKEEPER_FRAME_SIDE;
        int innerWidth = Math.max(1, editorWidth - side * 2);
        int sourceInnerWidth = HOUSEKEEPER_PANEL_WIDTH - side * 2;
        return editorX + side + (sourceX - side) * innerWidth / sourceInnerWidth;
    }

    /**
     * Centers by subtracting half the text width, rounded down, from the center x; no shadow is
     * drawn.
     */
    static void drawCentered(GuiGraphics graphics, Font font, Component text, int centerX, int y, int color) {
        graphics.drawString(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    private void drawPanelTitle(GuiGraphics graphics) {
        drawCentered(graphics, uiFont(), Component.translatable("gui.touhou_little_maid_afn.title"),
            editorX + editorWidth / 2, editorY + PANEL_TITLE_Y, 0xFF70482E);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The position is saved for `keyPressed`, which checks hidden inventory slots under the
        // cursor.
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        boolean confirmationOpen = confirmationAction != null;
        // With the dialog open, the background gets an unreachable mouse position, so no widget or
        // slot beneath it shows a hover state.
        int backgroundMouseX = confirmationOpen ? Integer.MIN_VALUE : mouseX;
        int backgroundMouseY = confirmationOpen ? Integer.MIN_VALUE : mouseY;

        super.render(graphics, backgroundMouseX, backgroundMouseY, partialTick);
        // Frequency slots are not drawn by vanilla slot rendering, so the hovered slot is taken
        // from the page's cell geometry instead; vanilla tooltips and key handling then act on it.
        Slot hoveredFrequency = frequencySlotAt(backgroundMouseX, backgroundMouseY);
        if (hoveredFrequency != null) {
            hoveredSlot = hoveredFrequency;
        }
        if (!confirmationOpen && page != null) {
            page.renderOverlay(graphics, mouseX, mouseY, partialTick);
        }
        // Scrollbar thumbs are drawn after the page overlay so that they stay visible above it.
        renderPageScrollbar(graphics);

        if (!confirmationOpen) {
            renderTooltip(graphics, mouseX, mouseY);
            return;
        }
        // The dialog layout is recomputed every frame, so it follows screen resizes and font
        // changes without a rebuild.
        ConfirmationLayout layout = confirmationLayout();
        positionConfirmationButtons(layout);

        // The flushes commit earlier batched drawing before the raised layer and commit the dialog
        // before later drawing, keeping it on top.
        graphics.flush();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0, 0.0, CONFIRM_LAYER_Z);
        graphics.fill(0, 0, width, height, 0xB8000000);
        graphics.fill(layout.x(), layout.y(), layout.x() + layout.width(), layout.y() + layout.height(), 0xFFF2EAD7);
        graphics.renderOutline(layout.x(), layout.y(), layout.width(), layout.height(), 0xFF5B4E3E);
        drawCentered(graphics, font, Component.literal("请确认"), layout.centerX(), layout.titleY(), 0xFF8B3C35);
        int lineY = layout.messageY();
        for (FormattedCharSequence line : layout.lines()) {
            graphics.drawString(font, line, layout.centerX() - font.width(line) / 2, lineY, 0xFF4B433A, false);
            lineY += layout.lineSpacing();
        }
        // The dialog buttons are not registered widgets, so they are drawn here and receive clicks
        // only through `mouseClicked`.
        confirmationYes.render(graphics, mouseX, mouseY, partialTick);
        confirmationNo.render(graphics, mouseX, mouseY, partialTick);
        graphics.pose().popPose();
        graphics.flush();
    }

    private void renderSaveStatus(GuiGraphics graphics) {
        Component message = statusText();
        if (message.getString().isBlank()) {
            return;
        }
        // Red while the draft has unsaved changes, green otherwise; the text is shortened to the
        // inner panel width.
        int color = dirty ? 0xFFB34F45 : 0xFF657B57;
        graphics.drawString(font, fitText(message.getString(), editorWidth - HOUSEKEEPER_FRAME_SIDE * 2),
            editorX + HOUSEKEEPER_FRAME_SIDE, editorY + editorHeight - font.lineHeight - 5, color, false);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The vanilla container and inventory titles are not drawn.
    }

    @Override
    protected void renderSlot(GuiGraphics graphics, Slot slot) {
        // Frequency slots are never drawn by the vanilla path, and player inventory slots are
        // skipped unless the rail is visible.
        if (isFrequencySlot(slot)) {
            return;
        }
        if (isPlayerInventorySlot(slot) && !inventoryRailVisible()) {
            return;
        }
        super.renderSlot(graphics, slot);
    }

    /**
     * Returns the frequency slot under the page's cell at this point, only on the channels page
     * and only if that slot is active; otherwise null.
     */
    private Slot frequencySlotAt(double mouseX, double mouseY) {
        if (activePage != Page.CHANNELS || !(page instanceof ChannelConfigPage channels)) {
            return null;
        }
        int index = channels.frequencyCellIndexAt(mouseX, mouseY);
        Slot slot = index < 0 ? null : frequencySlot(index);
        return slot != null && slot.isActive() ? slot : null;
    }

    @Override
    protected void renderSlotHighlight(GuiGraphics graphics, Slot slot, int mouseX, int mouseY, float partialTick) {
        // Hover highlights follow the same rules as `renderSlot`, so hidden slots never light up.
        if (isFrequencySlot(slot)) {
            return;
        }
        if (isPlayerInventorySlot(slot) && !inventoryRailVisible()) {
            return;
        }
        super.renderSlotHighlight(graphics, slot, mouseX, mouseY, partialTick);
    }

    /**
     * Compares the slot's container by identity with the local player's inventory; it returns
     * false before the player exists.
     */
    private boolean isPlayerInventorySlot(Slot slot) {
        return slot != null && minecraft != null && minecraft.player != null
            && slot.container == minecraft.player.getInventory();
    }

    private void renderInventoryBackground(GuiGraphics graphics) {
        if (!inventoryRailVisible()) {
            return;
        }
        int railX = leftPos + INVENTORY_RAIL_BACKGROUND_X;
        int railY = topPos + INVENTORY_RAIL_BACKGROUND_Y;
        graphics.blit(HOUSEKEEPER_TEXTURE, railX, railY, INVENTORY_RAIL_WIDTH, INVENTORY_RAIL_HEIGHT,
            SLOT_SOURCE_X, SLOT_SOURCE_Y, INVENTORY_RAIL_WIDTH, INVENTORY_RAIL_HEIGHT,
            HOUSEKEEPER_TEXTURE_WIDTH, HOUSEKEEPER_TEXTURE_HEIGHT);
    }

    boolean inventoryRailVisible() {
        // Both conditions must hold: the channels page is active and the editor is at least 445
        // wide; the reminders page never shows the rail.
        return activePage == Page.CHANNELS && editorWidth >= PLAYER_INVENTORY_LAYOUT_WIDTH - 115;
    }

    Slot frequencySlot(int index) {
        // Delegates to the menu; a null menu gives null, and `frequencySlotStack` turns that into
        // an empty stack.
        return menu == null ? null : menu.frequencySlot(index);
    }

    ItemStack frequencySlotStack(int index) {
        Slot slot = frequencySlot(index);
        return slot == null ? ItemStack.EMPTY : slot.getItem();
    }

    void setFrequencySlotsActive(boolean active) {
        if (menu != null) {
            menu.setFrequencySlotsActive(active);
        }
    }

    int panelLeft() {
        return leftPos;
    }

    int panelTop() {
        return topPos;
    }

    void syncFrequencySelection(String bindingKey) {
        syncFrequencySelection(bindingKey, false);
    }

    /**
     * Sends the selected binding key to the server only with a session and on the channels page. A
     * null key is sent as an empty string, and an unchanged key is skipped unless `repeat` is
     * true.
     */
    void syncFrequencySelection(String bindingKey, boolean repeat) {
        if (minecraft == null || minecraft.player == null || sessionToken == 0L
            || activePage != Page.CHANNELS) {
            return;
        }
        String key = bindingKey == null ? "" : bindingKey;
        if (!repeat && key.equals(sentFrequencySelection)) {
            return;
        }
        sentFrequencySelection = key;
        AfnHousekeeperPackets.selectFrequencyBinding(menu.maidEntityId(), menu.containerId,
            sessionToken, key);
    }

    /**
     * A slot is a frequency slot when its position in the menu's slot list falls in
     * [frequencySlotStart, frequencySlotEnd); a slot that is not in the list gives -1 and so
     * false.
     */
    boolean isFrequencySlot(Slot slot) {
        if (menu == null || slot == null) {
            return false;
        }
        int index = menu.slots.indexOf(slot);
        return index >= menu.frequencySlotStart() && index < menu.frequencySlotEnd();
    }

    List<Component> frequencyHints() {
        return List.of(
            Component.literal("拿起频段板后点击复制到此处"),
            Component.literal("按空格编辑槽内频段板；空手点击清空")
        );
    }

    int inventoryRailLeft() {
        return leftPos + INVENTORY_RAIL_BACKGROUND_X;
    }

    int inventoryRailTop() {
        return topPos + INVENTORY_RAIL_BACKGROUND_Y;
    }

    /**
     * Escape opens the overview screen with the same menu and title instead of closing the
     * container.
     */
    private void returnToOverview() {
        if (minecraft != null && minecraft.player != null) {
            minecraft.setScreen(new StewardOverviewScreen(menu, minecraft.player.getInventory(), title));
        }
    }

    /**
     * Only the editor rectangle counts as inside; the inventory rail lies within it, so clicks on
     * the rail are not treated as outside the container.
     */
    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop, int mouseButton) {
        return mouseX < editorX || mouseY < editorY
            || mouseX >= editorX + editorWidth || mouseY >= editorY + editorHeight;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While the dialog is open, every click is consumed, and only the two dialog buttons can
        // react to it.
        if (confirmationAction != null) {
            if (confirmationYes.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
            if (confirmationNo.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
            return true;
        }
        // Scrollbars are checked before the page so that a click on a scrollbar column never
        // reaches a page widget beneath it.
        if (handleScrollbarClick(mouseX, mouseY, button)) {
            blurTextInputOutside(mouseX, mouseY);
            return true;
        }
        if (page != null && page.mouseClicked(mouseX, mouseY, button)) {
            blurTextInputOutside(mouseX, mouseY);
            return true;
        }
        Slot frequencySlot = frequencySlotAt(mouseX, mouseY);
        if (frequencySlot != null) {
            // The slot's offset from `frequencySlotStart` is the page's cell index; a slot at
            // start + 2 gives index 2.
            int index = menu.slots.indexOf(frequencySlot) - menu.frequencySlotStart();
            if (page instanceof ChannelConfigPage channels) {
                // The page updates its displayed frequency from the carried stack right away, and
                // the real change then goes to the server as a normal pickup click.
                channels.predictFrequencyClick(index, menu.getCarried());
            }
            blurTextInputOutside(mouseX, mouseY);
            slotClicked(frequencySlot, menu.slots.indexOf(frequencySlot), button, ClickType.PICKUP);
            return true;
        }
        // While the inventory rail is hidden, clicks on the hidden player inventory
        // slots are swallowed instead of reaching the vanilla slot handling.
        if (!inventoryRailVisible() && isInsideHiddenPlayerInventorySlot(mouseX, mouseY)) {
            blurTextInputOutside(mouseX, mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Removes focus from the focused widget when the click lands outside it, so later key presses
     * no longer go into that text box.
     */
    private void blurTextInputOutside(double mouseX, double mouseY) {
        GuiEventListener focused = getFocused();
        if (focused instanceof AbstractWidget widget && !widget.isMouseOver(mouseX, mouseY)) {
            setFocused(null);
        }
    }

    /**
     * Uses the same 18 by 18 hit box as a vanilla slot, from one pixel before the slot position to
     * 16 pixels after it.
     */
    private boolean isInsideHiddenPlayerInventorySlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            if (!isPlayerInventorySlot(slot)) {
                continue;
            }
            int slotX = leftPos + slot.x;
            int slotY = topPos + slot.y;
            if (mouseX >= slotX - 1 && mouseX < slotX + 17
                && mouseY >= slotY - 1 && mouseY < slotY + 17) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // No tooltips while the dialog is open, and none over hidden inventory slots.
        if (confirmationAction != null) {
            return;
        }
        if (!inventoryRailVisible() && isInsideHiddenPlayerInventorySlot(mouseX, mouseY)) {
            return;
        }
        Slot hovered = getSlotUnderMouse();
        if (hovered != null && isFrequencySlot(hovered)) {
            ItemStack shown = hovered.getItem();
            // An empty frequency slot may still show the page's predicted stack, set by a recent
            // click, together with the usage hint lines.
            if (shown.isEmpty() && page instanceof ChannelConfigPage channels) {
                int index = menu.slots.indexOf(hovered) - menu.frequencySlotStart();
                shown = channels.displayedFrequency(index);
            }
            if (!shown.isEmpty()) {
                List<Component> lines = new ArrayList<>(getTooltipFromContainerItem(shown));
                lines.addAll(frequencyHints());
                graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
                return;
            }
        }
        super.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalDelta, double verticalDelta) {
        if (confirmationAction != null) {
            return true;
        }
        // The page gets the wheel first; page scrollbars are checked only if the page did not use
        // the event.
        if (page != null && page.mouseScrolled(mouseX, mouseY, horizontalDelta, verticalDelta)) {
            return true;
        }
        if (handleScrollbarWheel(mouseX, mouseY, verticalDelta)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalDelta, verticalDelta);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (confirmationAction != null) {
            return true;
        }
        // An active thumb drag takes every left-button drag, even when the cursor leaves the
        // scrollbar column.
        if (handleScrollbarDrag(mouseY, button)) {
            return true;
        }
        if (page != null && page.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        if (!inventoryRailVisible() && isInsideHiddenPlayerInventorySlot(mouseX, mouseY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (confirmationAction != null) {
            return true;
        }
        // Releasing the left button ends any thumb drag and consumes the event.
        if (button == 0 && !draggedScrollbarKey.isEmpty()) {
            draggedScrollbarKey = "";
            scrollbarGrabOffset = 0.0D;
            return true;
        }
        boolean pageHandledRelease = page != null && page.mouseReleased(mouseX, mouseY, button);
        if (pageHandledRelease) {
            return true;
        }
        if (!inventoryRailVisible() && isInsideHiddenPlayerInventorySlot(mouseX, mouseY)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (confirmationAction != null) {
            // With the dialog open, Escape cancels it, and every other key is swallowed.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                dismissConfirmation();
            }
            return true;
        }
        if (page != null && page.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Leaving with a pending auto-save sends it at once, silently, before the overview
            // screen replaces this one.
            if (autoSaveDelay >= 0) {
                autoSaveDelay = -1;
                save(true);
            }
            returnToOverview();
            return true;
        }
        if (!inventoryRailVisible() && isInsideHiddenPlayerInventorySlot(lastMouseX, lastMouseY)
            && !hasFocusedTextInput() && isInventoryShortcut(keyCode, scanCode)) {
            // Block only keys that would act on the hovered hidden slot; other keys
            // and focused text inputs are left alone.
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (confirmationAction != null) {
            return true;
        }
        if (page != null && page.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    boolean hasFocusedTextInput() {
        // All three box types count as text input only while they report focus, so a box that was
        // focused earlier no longer blocks shortcuts.
        return (getFocused() instanceof EditBox editBox && editBox.isFocused())
            || (getFocused() instanceof ViewportMultiLineEditBox box && box.isFocused())
            || (getFocused() instanceof TriggerConditionEditBox triggerBox && triggerBox.isFocused());
    }

    /**
     * Treats the drop, pick-block and hotbar keys as inventory shortcuts, since those act on the
     * slot under the cursor.
     */
    private boolean isInventoryShortcut(int keyCode, int scanCode) {
        if (minecraft == null || minecraft.options == null) {
            return false;
        }
        if (minecraft.options.keyDrop.matches(keyCode, scanCode)
            || minecraft.options.keyPickItem.matches(keyCode, scanCode)) {
            return true;
        }
        for (KeyMapping mapping : minecraft.options.keyHotbarSlots) {
            if (mapping.matches(keyCode, scanCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a server reply for this maid and container. A non-zero load request id makes it a
     * load reply; anything else must be the reply to the pending save.
     */
    public void acceptSnapshot(AfnHousekeeperPackets.SnapshotPayload payload) {
        if (payload == null
            || payload.maidEntityId() != menu.maidEntityId()
            || payload.containerId() != menu.containerId) {
            return;
        }
        if (payload.loadRequestId() != 0L) {
            // A load response carries no save request id and must answer the
            // load request that is still pending.
            if (payload.saveRequestId() != 0L
                || !loadRequestPending
                || payload.loadRequestId() != pendingLoadRequestId) {
                return;
            }
            loadRequestPending = false;
            pendingLoadRequestId = 0L;
            loadRequestAge = 0;
            status = payload.status();
            // With no draft in the reply, "rate_limited" schedules another try while the load
            // cycle stays active; any other status ends the cycle and leaves the screen loaded but
            // read-only.
            if (!payload.applyDraft()) {
                if ("rate_limited".equals(payload.status())) {
                    loadRetryTicks = LOAD_RETRY_DELAY_TICKS;
                } else {
                    loadRecoveryActive = false;
                    loaded = true;
                    canEdit = false;
                }
                rebuildWidgets();
                return;
            }
            // A draft without a session is refused: editing is disabled and the status becomes
            // "invalid_session", while `loaded` keeps its earlier value.
            if (payload.sessionToken() == 0L) {
                loadRecoveryActive = false;
                canEdit = false;
                status = "invalid_session";
                rebuildWidgets();
                return;
            }
            loadRetryTicks = 0;
            loadRecoveryActive = false;
            sessionToken = payload.sessionToken();
            canEdit = payload.canEdit();
            loaded = true;
            // Keep the current binding selection where possible and repair it
            // against the new draft.
            BindingSelection selection = bindingSelection();
            draft = payload.draft().copy();
            dirty = payload.draftDirty();
            // Graph edit history belongs to the old draft, so it is cleared whenever the draft is
            // replaced.
            ReminderCanvasPage.clearGraphHistory(this);
            repairSelections(selection);
            // Clearing the last sent key makes the next `syncFrequencySelection` send again, even
            // for the same key.
            sentFrequencySelection = "";
            rebuildWidgets();
            return;
        }
        // Only the response to the pending save request is accepted; a save
        // request id of 0 never matches.
        if (payload.saveRequestId() == 0L || !saveRequestPending
            || payload.saveRequestId() != pendingSaveRequestId) {
            return;
        }
        // A reply with the right save id but a different or zero session is ignored, so the save
        // stays pending until the 100-tick timeout.
        if (payload.sessionToken() == 0L || payload.sessionToken() != sessionToken) {
            return;
        }
        saveRequestPending = false;
        pendingSaveRequestId = 0L;
        saveRequestAge = 0;
        canEdit = payload.canEdit();
        status = payload.status();
        loaded = true;
        if (payload.applyDraft()) {
            // On "saved", only the revision is taken from the server, so edits typed while the
            // save was in flight stay in the local draft; the dirty flag comes from the reply.
            if ("saved".equals(payload.status())) {
                draft.setRevision(payload.draft().revision());
                dirty = payload.draftDirty();
                if (activePage == Page.CHANNELS) {
                    channelDraftSnapshot = draft.copy();
                    channelDirty = false;
                }
            } else if (saveNeedsPageReload(payload.status())) {
                BindingSelection selection = bindingSelection();
                draft = payload.draft().copy();
                dirty = payload.draftDirty();
                ReminderCanvasPage.clearGraphHistory(this);
                repairSelections(selection);
                sentFrequencySelection = "";
            } else {
                dirty = true;
            }
        }
        // Only reload statuses rebuild the widgets; after a plain "saved", text boxes keep their
        // focus and cursor.
        if (saveNeedsPageReload(payload.status())) {
            rebuildWidgets();
        }
    }

    private static boolean saveNeedsPageReload(String status) {
        // Lists the save statuses whose reply draft replaces the local one and forces a rebuild; a
        // null status counts as an empty string and does not match.
        return switch (status == null ? "" : status) {
            case "denied", "invalid_session", "conflict", "limit_exceeded", "invalid_payload",
                "not_found", "read_only", "backend_unavailable" -> true;
            default -> false;
        };
    }

    AfnHousekeeperDraft draft() {
        return draft;
    }

    boolean canEdit() {
        // Editing requires both a finished load and server permission; `loaded` alone can be true
        // for a read-only result.
        return loaded && canEdit;
    }

    boolean loaded() {
        return loaded;
    }

    int contentX() {
        return editorContentX;
    }

    int contentY() {
        return editorContentY;
    }

    int scrollbarX() {
        // The scrollbar column takes the rightmost 9 pixels of the content area.
        return editorContentRight - SCROLLBAR_SIDE_WIDTH;
    }

    int contentRight() {
        return editorContentRight;
    }

    int contentBottom() {
        return editorContentBottom;
    }

    int panelBodyTop() {
        return editorY + HOUSEKEEPER_FRAME_TOP;
    }

    int panelBodyBottom() {
        return editorY + editorHeight - HOUSEKEEPER_FRAME_BOTTOM;
    }

    int panelBodyLeft() {
        return scalePanelX(PANEL_BODY_SOURCE_LEFT);
    }

    int panelBodyRight() {
        return scalePanelX(PANEL_BODY_SOURCE_RIGHT);
    }

    int canvasBodyLeft() {
        return scalePanelX(TAB_STRIP_LEFT);
    }

    int canvasBodyRight() {
        return scalePanelX(TAB_STRIP_RIGHT);
    }

    int sectionTitleY() {
        return panelBodyTop() + 4;
    }

    int scrollbarColumnRightOf(int ruleX) {
        // Places a thumb column relative to a divider line; with 2, 5 and 2 it works out to ruleX
        // - 5.
        return ruleX + DIVIDER_SOURCE_WIDTH - SCROLLBAR_THUMB_WIDTH - 2;
    }

    void markDirty() {
        // Every edit restarts the 20-tick countdown, and the status "edited" shows as unsaved
        // until a reply arrives.
        dirty = true;
        status = "edited";
        autoSaveDelay = AUTO_SAVE_DELAY_TICKS;
    }

    /**
     * Only sets the invalid status when validation fails and never clears it; a later edit or
     * reply replaces it.
     */
    void refreshSaveButtonState() {
        if (activePage != Page.CHANNELS) {
            return;
        }
        TriggerValueCondition.Validation validation = triggerConditionValidation();
        if (!validation.valid()) {
            status = "invalid_trigger_value_condition";
        }
    }

    boolean channelDirty() {
        // True for unsaved channel text-box edits as well as for any unsaved draft change.
        return channelDirty || dirty;
    }

    Component pageStatusText() {
        return statusText();
    }

    void setChannelDraftSnapshot() {
        // Marks the current draft as the channels page baseline and clears the channel-specific
        // dirty flag.
        channelDraftSnapshot = draft.copy();
        channelDirty = false;
    }

    <T extends GuiEventListener & Renderable & NarratableEntry> T addPageWidget(T widget) {
        // Widgets added through here are inactive unless editing is allowed, so read-only sessions
        // get inert controls.
        if (widget instanceof AbstractWidget abstractWidget) {
            abstractWidget.active = canEdit();
        }
        return addRenderableWidget(widget);
    }

    EditBox editBox(int x, int y, int width, String value, int maxLength, Component hint, Consumer<String> responder) {
        // Created as a skinned box with no vanilla border; editing is blocked with `setEditable`
        // rather than by disabling the widget, so read-only text can still be focused and
        // selected.
        EditBox box = new SkinEditBox(font, x, y, width, 18, hint);
        box.setMaxLength(maxLength);
        box.setValue(value == null ? "" : value);
        box.setHint(hint);
        // The responder is attached after `setValue`, so filling in the initial text does not mark
        // the draft dirty; later changes also set `channelDirty` on the channels page.
        box.setResponder(text -> {
            responder.accept(text);
            markDirty();
            if (activePage == Page.CHANNELS) {
                channelDirty = true;
            }
        });
        box.setEditable(canEdit());
        box.setTextColor(0xFF5A4030);
        box.setTextColorUneditable(0xFF8A7462);
        box.setBordered(false);
        addRenderableWidget(box);
        return box;
    }

    MultiLineEditBox multiLineEditBox(int x, int y, int width, int height, String value, int maxLength, Component hint, Consumer<String> responder) {
        // Unlike `editBox`, changes here mark only the draft dirty and never set `channelDirty`;
        // read-only mode disables the widget through `active`.
        MultiLineEditBox box = new MultiLineEditBox(font, x, y, width, height, hint, hint);
        box.setCharacterLimit(maxLength);
        box.setValue(value == null ? "" : value);
        // The listener is attached after the initial value, so setting it does
        // not mark the draft dirty.
        box.setValueListener(text -> {
            responder.accept(text);
            markDirty();
        });
        box.active = canEdit();
        addRenderableWidget(box);
        return box;
    }

    AfnToggleButton toggle(int x, int y, int width, String label, boolean value, Consumer<Boolean> responder) {
        // Each change passes the new state to the responder and then marks the draft dirty; the
        // button's active state follows `canEdit`.
        AfnToggleButton button = new AfnToggleButton(font, x, y, width, 12, label, value, changed -> {
            responder.accept(changed);
            markDirty();
        });
        button.usePanelTextPalette();
        return addPageWidget(button);
    }

    AfnToggleButton sensitiveToggle(int x, int y, int width, String label, boolean value,
        Component warning, Consumer<Boolean> responder) {
        AfnToggleButton button = new AfnToggleButton(font, x, y, width, 12, label, value, changed -> {
            // `value` is the state the toggle was built with, so confirmation is asked only when
            // going from off to on. Confirming applies true, marks the draft dirty and rebuilds;
            // cancelling rebuilds without changing the draft.
            if (changed && !value) {
                requestConfirmation(warning, () -> {
                    responder.accept(true);
                    markDirty();
                    rebuildWidgets();
                });
            } else {
                // Only switching on from off asks for confirmation.
                responder.accept(changed);
                markDirty();
            }
        });
        button.usePanelTextPalette();
        return addPageWidget(button);
    }

    Button button(int x, int y, int width, String label, Runnable action) {
        return button(x, y, width, 14, label, action);
    }

    Button button(int x, int y, int width, int height, String label, Runnable action) {
        // Page buttons run their action without the button argument, and like all page widgets
        // they are disabled without edit rights.
        return addPageWidget(Button.builder(Component.literal(label), ignored -> action.run())
            .bounds(x, y, width, height).build());
    }

    Button dropdownButton(int x, int y, int width, int height, String label, Runnable action) {
        DropdownButton button = new DropdownButton(x, y, width, height, label, ignored -> action.run());
        return addPageWidget(button);
    }

    /**
     * Uses the dropdown's own label so that its shortened rendering stays in step; any other
     * button just gets a new message, with null shown as empty.
     */
    void setDropdownLabel(Button button, String label) {
        if (button instanceof DropdownButton dropdown) {
            dropdown.setLabel(label);
        } else if (button != null) {
            button.setMessage(Component.literal(label == null ? "" : label));
        }
    }

    /**
     * Draws a downward triangle of five one-pixel rows centered in the button, with widths 9, 7,
     * 5, 3 and 1.
     */
    static void drawDropdownCaret(GuiGraphics graphics, int buttonX, int buttonY,
            int buttonWidth, int buttonHeight, int color) {
        int half = 4;
        int depth = half + 1;
        int cx = buttonX + buttonWidth / 2;
        int top = buttonY + (buttonHeight - depth) / 2;
        for (int row = 0; row < depth; row++) {
            int rowHalf = half - row;
            graphics.fill(cx - rowHalf, top + row, cx + rowHalf + 1, top + row + 1, color);
        }
    }

    Button navButton(int x, int y, int width, String label, Runnable action) {
        return navButton(x, y, width, 14, label, action);
    }

    /**
     * Registered directly instead of through `addPageWidget`, so navigation buttons stay active in
     * read-only sessions.
     */
    Button navButton(int x, int y, int width, int height, String label, Runnable action) {
        return addRenderableWidget(Button.builder(Component.literal(label), ignored -> action.run())
            .bounds(x, y, width, height).build());
    }

    Font uiFont() {
        return font;
    }

    List<Component> itemTooltip(ItemStack stack) {
        return getTooltipFromContainerItem(stack);
    }

    /**
     * Returns the text unchanged if it fits; otherwise keeps the longest prefix, counted in code
     * points, that fits with the ellipsis, and appends the ellipsis. Stepping by code points keeps
     * surrogate pairs whole. If even the ellipsis does not fit, the result is just the ellipsis.
     */
    String fitText(String text, int maxWidth) {
        String value = text == null ? "" : text;
        if (font.width(value) <= maxWidth) {
            return value;
        }
        String suffix = "…";
        int allowed = Math.max(0, maxWidth - font.width(suffix));
        int end = 0;
        while (end < value.length()) {
            int next = value.offsetByCodePoints(end, 1);
            if (font.width(value.substring(0, next)) > allowed) {
                break;
            }
            end = next;
        }
        return value.substring(0, end) + suffix;
    }

    void configureScrollbar(String key, int contentX, int contentY, int contentWidth, int contentHeight,
        int trackX, int trackY, int trackHeight, int totalRows, int visibleRows,
        IntSupplier offsetGetter, IntConsumer offsetSetter) {
        configureScrollbar(key, contentX, contentY, contentWidth, contentHeight,
            trackX, trackY, trackHeight, totalRows, visibleRows, 1, offsetGetter, offsetSetter);
    }

    /**
     * Registers or replaces the scrollbar under `key`, and removes it when the key is blank, the
     * sizes are not positive or nothing overflows; an active drag on a removed scrollbar is ended.
     * The stored offset is clamped and written back, so 12 total rows with 5 visible give a
     * maximum of 7, and an offset of 9 becomes 7.
     */
    void configureScrollbar(String key, int contentX, int contentY, int contentWidth, int contentHeight,
        int trackX, int trackY, int trackHeight, int totalRows, int visibleRows, int scrollStep,
        IntSupplier offsetGetter, IntConsumer offsetSetter) {
        if (key == null || key.isBlank() || visibleRows <= 0 || trackHeight <= 0) {
            pageScrollbars.remove(key);
            if (key != null && key.equals(draggedScrollbarKey)) {
                draggedScrollbarKey = "";
                scrollbarGrabOffset = 0.0D;
            }
            return;
        }
        int maxOffset = Math.max(0, totalRows - visibleRows);
        if (maxOffset <= 0) {
            pageScrollbars.remove(key);
            if (key.equals(draggedScrollbarKey)) {
                draggedScrollbarKey = "";
                scrollbarGrabOffset = 0.0D;
            }
            return;
        }
        int current = Math.max(0, Math.min(offsetGetter.getAsInt(), maxOffset));
        if (current != offsetGetter.getAsInt()) {
            offsetSetter.accept(current);
        }
        // The step is forced to at least 1, so a wheel notch always moves the offset.
        pageScrollbars.put(key, new ScrollSpec(key, contentX, contentY, contentWidth, contentHeight,
            trackX, trackY, trackHeight, totalRows, visibleRows, Math.max(1, scrollStep),
            offsetGetter, offsetSetter));
    }

    void refreshPage() {
        rebuildWidgets();
    }

    AfnConfigPage page() {
        return page;
    }

    int channelListOffset() {
        return channelListOffset;
    }

    void setChannelListOffset(int value) {
        // Setters only block negative values; the upper limit is applied when the page's scrollbar
        // is configured or moved.
        channelListOffset = Math.max(0, value);
    }

    int channelEditorOffset() {
        return channelEditorOffset;
    }

    void setChannelEditorOffset(int value) {
        channelEditorOffset = Math.max(0, value);
    }

    int triggerListOffset() {
        return triggerListOffset;
    }

    void setTriggerListOffset(int value) {
        triggerListOffset = Math.max(0, value);
    }

    int contextScrollOffset() {
        return contextScrollOffset;
    }

    void setContextScrollOffset(int value) {
        contextScrollOffset = Math.max(0, value);
    }

    void requestConfirmation(Component message, Runnable action) {
        // A second request while the dialog is open is dropped, as is a null action.
        if (confirmationAction != null || action == null) {
            return;
        }
        confirmationMessage = message == null ? Component.empty() : message;
        confirmationAction = action;
        // The accept button clears the dialog before it runs the action, so the action may open a
        // new confirmation or rebuild the screen.
        confirmationYes = new CenteredConfirmationButton(Component.literal("确认"), ignored -> {
            Runnable accepted = confirmationAction;
            clearConfirmation();
            accepted.run();
        });
        confirmationNo = new CenteredConfirmationButton(Component.literal("取消"), ignored -> dismissConfirmation());
        positionConfirmationButtons(confirmationLayout());
    }

    /**
     * Dialog width is 220 on any screen at least 240 wide; narrower screens shrink it to the
     * screen width minus 20, never below 80. With a 9-pixel font and two message lines, the
     * message starts 26 below the top, the buttons 57, and the dialog is 81 tall.
     */
    private ConfirmationLayout confirmationLayout() {
        int availableWidth = Math.max(80, width - 20);
        int dialogWidth = Math.min(CONFIRM_DIALOG_MAX_WIDTH, Math.max(CONFIRM_DIALOG_MIN_WIDTH, availableWidth));
        dialogWidth = Math.min(dialogWidth, availableWidth);
        int messageWidth = Math.max(40, dialogWidth - CONFIRM_DIALOG_PADDING * 2);
        List<FormattedCharSequence> lines = font.split(confirmationMessage == null
            ? Component.empty() : confirmationMessage, messageWidth);
        if (lines.isEmpty()) {
            lines = List.of(FormattedCharSequence.EMPTY);
        }

        int lineSpacing = font.lineHeight + 2;
        int titleYRelative = 9;
        int messageYRelative = titleYRelative + font.lineHeight + CONFIRM_DIALOG_PADDING - 1;
        int messageHeight = font.lineHeight + (lines.size() - 1) * lineSpacing;
        int buttonYRelative = messageYRelative + messageHeight + 11;
        int dialogHeight = buttonYRelative + CONFIRM_BUTTON_HEIGHT + 9;
        int dialogX = (width - dialogWidth) / 2;
        int dialogY = Math.max(EDITOR_MARGIN, (height - dialogHeight) / 2);
        return new ConfirmationLayout(dialogX, dialogY, dialogWidth, dialogHeight,
            dialogX + dialogWidth / 2, dialogY + titleYRelative, dialogY + messageYRelative,
            dialogY + buttonYRelative, lineSpacing, List.copyOf(lines));
    }

    private void positionConfirmationButtons(ConfirmationLayout layout) {
        if (confirmationYes == null || confirmationNo == null) {
            return;
        }
        // The two 48-pixel buttons and the 8-pixel gap form a 104-pixel group centered on the
        // dialog, so the accept button starts 52 pixels left of center.
        int groupWidth = CONFIRM_BUTTON_WIDTH * 2 + CONFIRM_BUTTON_GAP;
        int left = layout.centerX() - groupWidth / 2;
        confirmationYes.setX(left);
        confirmationYes.setY(layout.buttonY());
        confirmationYes.setWidth(CONFIRM_BUTTON_WIDTH);
        confirmationYes.setHeight(CONFIRM_BUTTON_HEIGHT);
        confirmationNo.setX(left + CONFIRM_BUTTON_WIDTH + CONFIRM_BUTTON_GAP);
        confirmationNo.setY(layout.buttonY());
        confirmationNo.setWidth(CONFIRM_BUTTON_WIDTH);
        confirmationNo.setHeight(CONFIRM_BUTTON_HEIGHT);
    }

    /**
     * Cancelling rebuilds the widgets, which resets any toggle that changed visually before being
     * confirmed; `clearConfirmation` alone does not.
     */
    private void dismissConfirmation() {
        clearConfirmation();
        rebuildWidgets();
    }

    private void clearConfirmation() {
        confirmationMessage = null;
        confirmationAction = null;
        confirmationYes = null;
        confirmationNo = null;
    }

    /**
     * Declaration order is the order of the tabs left to right.
     */
    enum Page {
        CHANNELS("gui.touhou_little_maid_afn.channels"),
        REMINDERS("gui.touhou_little_maid_afn.reminders");

        private final String translationKey;

        Page(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    /**
     * Geometry and offset accessors for one page scrollbar; the offset itself is always read and
     * written through the page's getter and setter.
     */
    private record ScrollSpec(String key, int contentX, int contentY, int contentWidth, int contentHeight,
                              int trackX, int trackY, int trackHeight, int totalRows, int visibleRows,
                              int scrollStep, IntSupplier offsetGetter, IntConsumer offsetSetter) {
        int maxOffset() {
            return Math.max(0, totalRows - visibleRows);
        }

        int offset() {
            return Math.max(0, Math.min(offsetGetter.getAsInt(), maxOffset()));
        }

        /**
         * Maps an offset linearly onto the thumb's travel: a 100-pixel track gives 80 pixels of
         * travel, and offset 3 of 7 puts the thumb top at trackY + 80 * 3 / 7 = trackY + 34.
         */
        int thumbTop(int offset) {
            int travel = thumbTravel();
            return thumbTravelTop() + (maxOffset() == 0 ? 0 : travel * offset / maxOffset());
        }

        int thumbLeft() {
            // Centers the 5-pixel thumb in the 9-pixel column, 2 pixels from its left edge.
            return trackX + (SCROLLBAR_SIDE_WIDTH - SCROLLBAR_THUMB_WIDTH) / 2;
        }

        int thumbTravelTop() {
            return trackY;
        }

        int thumbTravel() {
            return Math.max(0, trackHeight - SCROLLBAR_THUMB_HEIGHT);
        }

        int sideLeft() {
            return trackX;
        }

        /**
         * Content area in which the wheel moves this scrollbar.
         */
        boolean containsContent(double x, double y) {
            return x >= contentX && x < contentX + contentWidth
                && y >= contentY && y < contentY + contentHeight;
        }

        boolean containsSide(double x, double y) {
            return x >= sideLeft() && x < sideLeft() + SCROLLBAR_SIDE_WIDTH
                && y >= trackY && y < trackY + trackHeight;
        }

        /**
         * Covers the travel plus one thumb height, which equals the whole track whenever the track
         * is at least 20 tall.
         */
        boolean containsThumbTrack(double x, double y) {
            return x >= sideLeft() && x < sideLeft() + SCROLLBAR_SIDE_WIDTH
                && y >= thumbTravelTop() && y < thumbTravelTop() + thumbTravel()
                + SCROLLBAR_THUMB_HEIGHT;
        }
    }

    private record ConfirmationLayout(int x, int y, int width, int height, int centerX,
                                      int titleY, int messageY, int buttonY, int lineSpacing,
                                      List<FormattedCharSequence> lines) {
    }

    /**
     * Created at the origin; `positionConfirmationButtons` sets its real bounds before it is drawn
     * or clicked.
     */
    private static final class CenteredConfirmationButton extends Button {
        private CenteredConfirmationButton(Component message, OnPress onPress) {
            super(0, 0, CONFIRM_BUTTON_WIDTH, CONFIRM_BUTTON_HEIGHT, message, onPress, DEFAULT_NARRATION);
        }

        @Override
        public void renderString(GuiGraphics graphics, Font font, int color) {
            int textX = getX() + (getWidth() - font.width(getMessage())) / 2;
            int textY = getY() + (getHeight() - font.lineHeight) / 2;
            graphics.drawString(font, getMessage(), textX, textY, color, false);
        }
    }

    private final class SkinEditBox extends EditBox {
        /**
         * When false, only the text is drawn, with no input frame behind it.
         */
        private boolean framed = true;

        private SkinEditBox(Font font, int x, int y, int width, int height, Component message) {
            super(font, x, y, width, height, message);
            // The frame comes from the screen texture; text is drawn without shadow.
            setTextShadow(false);
        }

        void setFramed(boolean framed) {
            this.framed = framed;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (!isVisible()) {
                return;
            }
            if (framed) {
                drawInputNineSlice(graphics, getX(), getY(), getWidth(), getHeight());
            }
            super.renderWidget(graphics, mouseX, mouseY, partialTick);
        }
    }

    void setEditBoxFramed(EditBox box, boolean framed) {
        if (box instanceof SkinEditBox skin) {
            skin.setFramed(framed);
        }
    }

    void drawInputNineSlice(GuiGraphics graphics, int x, int y, int width, int height) {
        // Input frames stretch the 103 by 18 source with a 2-pixel edge.
        drawNineSlice(graphics, x, y, width, height,
            INPUT_SOURCE_X, INPUT_SOURCE_Y, INPUT_SOURCE_WIDTH, INPUT_SOURCE_HEIGHT, HOUSEKEEPER_INPUT_EDGE);
    }

    void drawListFrame(GuiGraphics graphics, int x, int y, int width, int height, boolean selected) {
        // The selected and normal list frames differ only in the source row.
        drawNineSlice(graphics, x, y, width, height,
            LIST_SOURCE_X, selected ? LIST_SOURCE_SELECTED_Y : LIST_SOURCE_Y,
            LIST_SOURCE_WIDTH, LIST_SOURCE_HEIGHT, HOUSEKEEPER_INPUT_EDGE);
    }

    void drawSprite(GuiGraphics graphics, int x, int y, int sourceX, int sourceY, int width, int height) {
        graphics.blit(HOUSEKEEPER_TEXTURE, x, y, sourceX, sourceY, width, height,
            HOUSEKEEPER_TEXTURE_WIDTH, HOUSEKEEPER_TEXTURE_HEIGHT);
    }

    void drawSlotFrame(GuiGraphics graphics, int x, int y) {
        drawSprite(graphics, x, y,
            SLOT_SOURCE_X, SLOT_SOURCE_Y, SLOT_SOURCE_SIZE, SLOT_SOURCE_SIZE);
    }

    void drawVerticalDivider(GuiGraphics graphics, int x, int y, int height) {
        if (height <= 0) {
            return;
        }
        graphics.blit(HOUSEKEEPER_TEXTURE, x, y, DIVIDER_SOURCE_WIDTH, height,
            DIVIDER_SOURCE_X, DIVIDER_SOURCE_Y, DIVIDER_SOURCE_WIDTH,
            DIVIDER_SOURCE_HEIGHT, HOUSEKEEPER_TEXTURE_WIDTH, HOUSEKEEPER_TEXTURE_HEIGHT);
    }

    void drawBlankButton(GuiGraphics graphics, int x, int y, int width, int height, boolean enabled) {
        drawNineSlice(graphics, x, y, width, height,
            BLANK_BUTTON_SOURCE_X, enabled ? BLANK_BUTTON_SOURCE_Y : BLANK_BUTTON_DISABLED_SOURCE_Y,
            BLANK_BUTTON_SOURCE_WIDTH, BLANK_BUTTON_SOURCE_HEIGHT, 3);
    }

    /**
     * Generic nine-slice of an atlas rectangle, with each size raised to at least 4 and the edge
     * limited to half of each. For a 100 by 18 input, edge 2 gives a 96 by 14 middle drawn from a
     * 99 by 14 source middle.
     */
    private void drawNineSlice(GuiGraphics graphics, int x, int y, int width, int height,
                               int sourceX, int sourceY, int sourceWidth, int sourceHeight, int maxEdge) {
        int w = Math.max(4, width);
        int h = Math.max(4, height);
        int edge = Math.max(1, Math.min(maxEdge, Math.min(w / 2, h / 2)));
        int innerW = Math.max(1, w - edge * 2);
        int innerH = Math.max(1, h - edge * 2);
        int sourceInnerW = sourceWidth - edge * 2;
        int sourceInnerH = sourceHeight - edge * 2;
        int right = sourceX + sourceWidth - edge;
        int bottom = sourceY + sourceHeight - edge;
        int sw = HOUSEKEEPER_TEXTURE_WIDTH;
        int sh = HOUSEKEEPER_TEXTURE_HEIGHT;

        graphics.blit(HOUSEKEEPER_TEXTURE, x, y, edge, edge, sourceX, sourceY, edge, edge, sw, sh);
        graphics.blit(HOUSEKEEPER_TEXTURE, x + edge, y, innerW, edge, sourceX + edge, sourceY, sourceInnerW, edge, sw, sh);
        graphics.blit(HOUSEKEEPER_TEXTURE, x + w - edge, y, edge, edge, right, sourceY, edge, edge, sw, sh);
        graphics.blit(HOUSEKEEPER_TEXTURE, x, y + edge, edge, innerH, sourceX, sourceY + edge, edge, sourceInnerH, sw, sh);
        graphics.blit(HOUSEKEEPER_TEXTURE, x + edge, y + edge, innerW, innerH, sourceX + edge, sourceY + edge, sourceInnerW, sourceInnerH, sw, sh);
        graphics.blit(HOUSEKEEPER_TEXTURE, x + w - edge, y + edge, edge, innerH, right, sourceY + edge, edge, sourceInnerH, sw, sh);
        graphics.blit(HOUSEKEEPER_TEXTURE, x, y + h - edge, edge, edge, sourceX, bottom, edge, edge, sw, sh);
        graphics.blit(HOUSEKEEPER_TEXTURE, x + edge, y + h - edge, innerW, edge, sourceX + edge, bottom, sourceInnerW, edge, sw, sh);
        graphics.blit(HOUSEKEEPER_TEXTURE, x + w - edge, y + h - edge, edge, edge, right, bottom, edge, edge, sw, sh);
    }

    void drawMaidControlIcon(GuiGraphics graphics, int x, int y, int sourceX, boolean enabled) {
        // Control icons are 14 by 13 sprites that share the blank button's enabled and disabled
        // rows.
        graphics.blit(HOUSEKEEPER_TEXTURE, x, y, sourceX, enabled ? 27.0F : 41.0F, 14, 13,
            HOUSEKEEPER_TEXTURE_WIDTH, HOUSEKEEPER_TEXTURE_HEIGHT);
    }

    /**
     * Button drawn as an input frame with left-aligned, shortened text and a caret on the right;
     * 16 pixels of width are kept free for the caret.
     */
    private final class DropdownButton extends Button {
        private String label;

        private DropdownButton(int x, int y, int width, int height, String label, OnPress onPress) {
            super(x, y, width, height, Component.literal(label), onPress, DEFAULT_NARRATION);
            this.label = label == null ? "" : label;
        }

        void setLabel(String value) {
            label = value == null ? "" : value;
            setMessage(Component.literal(label));
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            drawInputNineSlice(graphics, getX(), getY(), getWidth(), getHeight());
            // Disabled uses the dim color, hover or focus uses white, and the normal state uses
            // the panel text color.
            int color = !active ? PANEL_TEXT_DIM_COLOR
                : isHoveredOrFocused() ? 0xFFFFFFFF : PANEL_TEXT_COLOR;
            String text = fitText(label, Math.max(0, getWidth() - 16));
            graphics.drawString(font, text, getX() + 4, getY() + (getHeight() - font.lineHeight) / 2, color, false);

            int caretColor = active ? PANEL_TEXT_COLOR : PANEL_TEXT_DIM_COLOR;
            int half = 4;
            int depth = half + 1;
            int rightPad = 5;
            // The caret center is 9 pixels from the right edge: a 5-pixel pad plus the triangle's
            // half-width of 4.
            int cx = getX() + getWidth() - rightPad - half;
            int top = getY() + (getHeight() - depth) / 2;
            for (int row = 0; row < depth; row++) {
                int rowHalf = half - row;
                graphics.fill(cx - rowHalf, top + row, cx + rowHalf + 1, top + row + 1, caretColor);
            }
        }
    }

    /**
     * Tab drawn as plain centered text; the selected tab gets a one-pixel underline 3 pixels wider
     * than the text on each side.
     */
    private static final class PageTabButton extends Button {
        private final boolean selected;

        private PageTabButton(int x, int y, int width, Component message, boolean selected,
                              OnPress onPress) {
            super(x, y, width, EDITOR_TAB_HEIGHT, message, onPress, DEFAULT_NARRATION);
            this.selected = selected;
            this.active = !selected;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int color = selected ? TAB_SELECTED_TEXT_COLOR
                : isHoveredOrFocused() ? TAB_HOVER_TEXT_COLOR : TAB_TEXT_COLOR;
            if (selected) {
                // Uses the global client font because the static nested class has no screen
                // `font`.
                Font font = Minecraft.getInstance().font;
                int textWidth = font.width(getMessage());
                int pad = 3;
                int centerX = getX() + getWidth() / 2;
                int underlineLeft = centerX - textWidth / 2 - pad;
                int underlineRight = underlineLeft + textWidth + pad * 2;
                graphics.fill(underlineLeft, getY() + getHeight() - 2,
                        underlineRight, getY() + getHeight() - 1, TAB_SELECTED_UNDERLINE);
            }
            renderString(graphics, Minecraft.getInstance().font, color);
        }

        @Override
        public void renderString(GuiGraphics graphics, Font font, int color) {
            int textX = getX() + (getWidth() - font.width(getMessage())) / 2;
            int textY = getY() + (getHeight() - font.lineHeight) / 2;
            graphics.drawString(font, getMessage(), textX, textY, color, false);
        }
    }

    /**
     * Draws random longs until one is non-zero, since 0 marks "no request" throughout.
     */
    private static long nonZeroRequestId() {
        long value;
        do {
            value = ThreadLocalRandom.current().nextLong();
        } while (value == 0L);
        return value;
    }

    /**
     * Label for a key in the dropdown: a placeholder when the alias is blank, and a different
     * placeholder when the key matches no binding.
     */
    String bindingLabel(String key) {
        for (AfnHousekeeperDraft.Binding binding : draft.bindings()) {
            if (binding.key().equals(key)) {
                return binding.alias().isBlank() ? "未命名" : binding.alias();
            }
        }
        return "未选择";
    }

    /**
     * Like `bindingLabel`, but a blank key gives an empty string and an unknown key is shown as
     * the key itself.
     */
    String bindingDisplayText(String key) {
        if (key == null || key.isBlank()) {
            return "";
        }
        for (AfnHousekeeperDraft.Binding binding : draft.bindings()) {
            if (binding.key().equals(key)) {
                return binding.alias().isBlank() ? "未命名" : binding.alias();
            }
        }
        return key;
    }

    /**
     * Turns typed text into a binding key: exact key first, then exact alias, then alias ignoring
     * case, each taking the first binding in list order. Blank aliases never match, and text
     * containing "${" is returned stripped but otherwise unchanged.
     */
    String resolveBindingText(String text) {
        String safe = text == null ? "" : text.strip();
        if (safe.isEmpty() || safe.contains("${")) {
            return safe;
        }
        for (AfnHousekeeperDraft.Binding binding : draft.bindings()) {
            if (binding.key().equals(safe)) {
                return binding.key();
            }
        }
        for (AfnHousekeeperDraft.Binding binding : draft.bindings()) {
            String alias = binding.alias();
            if (!alias.isBlank() && alias.equals(safe)) {
                return binding.key();
            }
        }
        for (AfnHousekeeperDraft.Binding binding : draft.bindings()) {
            String alias = binding.alias();
            if (!alias.isBlank() && alias.equalsIgnoreCase(safe)) {
                return binding.key();
            }
        }
        return safe;
    }

    String selectedBindingKey() {
        return selectedBindingKey;
    }

    void setSelectedBindingKey(String value) {
        selectedBindingKey = value == null ? "" : value;
    }

    boolean bindingDropdownOpen() {
        return bindingDropdownOpen;
    }

    void setBindingDropdownOpen(boolean value) {
        bindingDropdownOpen = value;
    }

    int bindingDropdownOffset() {
        return bindingDropdownOffset;
    }

    void setBindingDropdownOffset(int value) {
        bindingDropdownOffset = Math.max(0, value);
    }

    boolean triggerBindingDropdownOpen() {
        return triggerBindingDropdownOpen;
    }

    void setTriggerBindingDropdownOpen(boolean value) {
        triggerBindingDropdownOpen = value;
    }

    int triggerBindingDropdownOffset() {
        return triggerBindingDropdownOffset;
    }

    void setTriggerBindingDropdownOffset(int value) {
        triggerBindingDropdownOffset = Math.max(0, value);
    }

    String selectedTriggerKey() {
        return selectedTriggerKey;
    }

    void setSelectedTriggerKey(String value) {
        selectedTriggerKey = value == null ? "" : value;
    }

    /**
     * Leaving a page other than channels with unsaved edits saves at once and rebuilds; leaving
     * the channels page relies on auto-save. Drag and dropdown state is reset, and entering
     * channels takes a fresh baseline snapshot.
     */
    private void switchPage(Page page) {
        if (activePage == page) {
            return;
        }
        if (activePage != Page.CHANNELS && dirty && canEdit()) {
            save();
        }
        draggedScrollbarKey = "";
        bindingDropdownOpen = false;
        bindingDropdownOffset = 0;
        triggerBindingDropdownOpen = false;
        triggerBindingDropdownOffset = 0;
        activePage = page;
        if (activePage == Page.CHANNELS) {
            channelDraftSnapshot = draft.copy();
        }
        rebuildWidgets();
    }

    /**
     * Only thumbs are drawn here, at the position of each registered scrollbar's clamped offset.
     */
    private void renderPageScrollbar(GuiGraphics graphics) {
        for (ScrollSpec spec : pageScrollbars.values()) {
            graphics.blit(HOUSEKEEPER_TEXTURE, spec.thumbLeft(), spec.thumbTop(spec.offset()),
                SCROLLBAR_THUMB_SOURCE_X, SCROLLBAR_THUMB_SOURCE_Y, SCROLLBAR_THUMB_WIDTH, SCROLLBAR_THUMB_HEIGHT,
                HOUSEKEEPER_TEXTURE_WIDTH, HOUSEKEEPER_TEXTURE_HEIGHT);
        }
    }

    /**
     * Wheel down, a negative delta, increases the offset by one step; with step 3, offset 2
     * becomes 5, clamped to the maximum. The first scrollbar whose content area holds the cursor
     * takes the event.
     */
    private boolean handleScrollbarWheel(double mouseX, double mouseY, double verticalDelta) {
        if (verticalDelta == 0.0D) {
            return false;
        }
        for (ScrollSpec spec : pageScrollbars.values()) {
            if (spec.maxOffset() > 0 && spec.containsContent(mouseX, mouseY)) {
                int direction = verticalDelta < 0.0D ? 1 : -1;
                updateScrollbarOffset(spec, spec.offset() + direction * spec.scrollStep());
                return true;
            }
        }
        return false;
    }

    /**
     * Only the left button acts, on the first scrollbar whose column contains the cursor.
     */
    private boolean handleScrollbarClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return false;
        }
        for (ScrollSpec spec : pageScrollbars.values()) {
            if (spec.containsSide(mouseX, mouseY)) {
                return handleScrollbarClick(spec, mouseX, mouseY);
            }
        }
        return false;
    }

    private boolean handleScrollbarClick(ScrollSpec spec, double mouseX, double mouseY) {
        if (spec.maxOffset() <= 0 || !spec.containsThumbTrack(mouseX, mouseY)) {
            // Clicks anywhere in the scrollbar column are consumed.
            return true;
        }
        int thumbTop = spec.thumbTop(spec.offset());
        int thumbHeight = SCROLLBAR_THUMB_HEIGHT;
        draggedScrollbarKey = spec.key();
        // A click on the thumb keeps the grab point; a click elsewhere on the track centers the
        // thumb on the cursor and jumps there immediately.
        if (mouseY >= thumbTop && mouseY < thumbTop + thumbHeight) {
            scrollbarGrabOffset = mouseY - thumbTop;
        } else {
            // A track click places the thumb under the cursor.
            scrollbarGrabOffset = thumbHeight / 2.0D;
            updateScrollbarFromMouse(spec, mouseY);
        }
        return true;
    }

    /**
     * Continues a drag on the stored scrollbar; if a rebuild dropped that scrollbar, the drag is
     * ignored.
     */
    private boolean handleScrollbarDrag(double mouseY, int button) {
        if (button != 0 || draggedScrollbarKey.isEmpty()) {
            return false;
        }
        ScrollSpec spec = pageScrollbars.get(draggedScrollbarKey);
        if (spec == null) {
            return false;
        }
        updateScrollbarFromMouse(spec, mouseY);
        return true;
    }

    /**
     * Converts the thumb top position to a fraction of the travel and rounds to an offset. With
     * travel 80, maximum 7 and a grab offset of 10, a cursor at trackY + 50 gives a thumb top of
     * 40, a fraction of 0.5 and an offset of round(3.5) = 4.
     */
    private void updateScrollbarFromMouse(ScrollSpec spec, double mouseY) {
        int travel = Math.max(1, spec.thumbTravel());
        double thumbTop = mouseY - scrollbarGrabOffset;
        double fraction = (thumbTop - spec.thumbTravelTop()) / travel;
        int next = (int) Math.round(Math.max(0.0D, Math.min(1.0D, fraction)) * spec.maxOffset());
        updateScrollbarOffset(spec, next);
    }

    /**
     * The value is clamped, and nothing happens when the offset does not change. Otherwise the
     * page can absorb the change itself by returning true from `scrollbarOffsetChanged`, which
     * avoids a full rebuild.
     */
    private void updateScrollbarOffset(ScrollSpec spec, int requested) {
        int next = Math.max(0, Math.min(requested, spec.maxOffset()));
        if (next == spec.offset()) {
            return;
        }
        spec.offsetSetter().accept(next);
        // Rebuild unless the page handles the offset change itself.
        if (page == null || !page.scrollbarOffsetChanged(spec.key())) {
            rebuildWidgets();
        }
    }

    private void save() {
        save(false);
    }

    /**
     * Sends the draft only with edit rights, a session and no save in flight. Failed validation
     * sets an explanatory status instead of sending, and a packet that could not be built clears
     * the pending state with "payload_too_large". A silent save skips the rebuild so text focus
     * survives auto-save.
     */
    private void save(boolean silent) {
        if (!canEdit() || sessionToken == 0L || saveRequestPending) {
            return;
        }
        // The save timeout age restarts on each attempt, even when validation then stops the send.
        saveRequestAge = 0;
        TriggerValueCondition.Validation validation = triggerConditionValidation();
        boolean pageContentOk = page == null || page.canSave();
        if (!validation.valid() || !pageContentOk) {
            status = editingIncompleteSyntax() ? "editing_syntax" : "invalid_trigger_value_condition";
            return;
        }
        long requestId = nextSaveRequestId();
        saveRequestPending = true;
        pendingSaveRequestId = requestId;
        status = "saving";
        if (!AfnHousekeeperPackets.save(menu.maidEntityId(), menu.containerId,
                sessionToken, draft.revision(), draft, requestId, minecraft.level.registryAccess())) {
            saveRequestPending = false;
            pendingSaveRequestId = 0L;
            status = "payload_too_large";
        }
        if (!silent) {
            rebuildWidgets();
        }
    }

    /**
     * A load is never started while a save is awaiting its reply, so a reply to the save cannot be
     * overtaken by a load. Each call clears any rate-limit delay and uses a new id.
     */
    private void requestSnapshot(boolean rebuild) {
        if (saveRequestPending) {
            return;
        }
        long requestId = nextLoadRequestId();
        loadRecoveryActive = true;
        loadRequestPending = true;
        pendingLoadRequestId = requestId;
        loadRequestAge = 0;
        loadRetryTicks = 0;
        status = loaded ? "reloading" : "loading";
        AfnHousekeeperPackets.requestSnapshot(menu.maidEntityId(),
            menu.containerId, requestId);
        if (rebuild) {
            rebuildWidgets();
        }
    }

    /**
     * Picks "editing_syntax" over the invalid-condition status when any trigger condition or
     * behavior content is reported incomplete by either syntax checker.
     */
    private boolean editingIncompleteSyntax() {
        for (AfnHousekeeperDraft.TriggerRule rule : draft.triggers()) {
            if (BehaviorOutputSyntax.isIncomplete(rule.valueCondition())
                || TriggerValueCondition.isIncomplete(rule.valueCondition())) {
                return true;
            }
            for (AfnHousekeeperDraft.Behavior behavior : rule.behaviors()) {
                if (BehaviorOutputSyntax.isIncomplete(behavior.content())
                    || TriggerValueCondition.isIncomplete(behavior.content())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first failure found, checking rules in order. Reminder rules need non-empty
     * notify or reminder content, activate-channel behaviors need a binding that is not
     * receive-only and allows write and pulse, plus parsable output, duration and strength, and
     * wait behaviors need a parsable duration. Value conditions may refer only to aliases of
     * readable, non-send bindings.
     */
    private TriggerValueCondition.Validation triggerConditionValidation() {
        List<String> readableAliases = draft.bindings().stream()
            .filter(binding -> binding.mode() != AfnHousekeeperDraft.Mode.SEND && binding.allowRead())
            .map(AfnHousekeeperDraft.Binding::alias).toList();
        for (AfnHousekeeperDraft.TriggerRule rule : draft.triggers()) {
            boolean reminder = rule.action().equalsIgnoreCase("notify_owner")
                || rule.action().toLowerCase(Locale.ROOT).startsWith("afn 来信提醒");
            if (reminder && rule.behaviors().stream().anyMatch(candidate -> (candidate.type()
                    == AfnHousekeeperDraft.Behavior.Type.NOTIFY
                    || candidate.type() == AfnHousekeeperDraft.Behavior.Type.INTELLIGENT_REMINDER)
                    && candidate.content().isBlank())) {
                return new TriggerValueCondition.Validation(false, "通知行为内容不能为空");
            }
            for (AfnHousekeeperDraft.Behavior behavior : rule.behaviors()) {
                if (behavior.type() == AfnHousekeeperDraft.Behavior.Type.ACTIVATE_CHANNEL) {
                    boolean targetAvailable = draft.bindings().stream().anyMatch(binding ->
                        binding.key().equals(behavior.targetBindingKey())
                            && binding.mode() != AfnHousekeeperDraft.Mode.RECEIVE
                            && binding.allowWrite() && binding.allowPulse());
                    if (!targetAvailable) {
                        return new TriggerValueCondition.Validation(false,
                            "激活信道行为请选择有效的发送配置");
                    }
                    BehaviorOutputSyntax.Validation syntax = BehaviorOutputSyntax.validate(behavior.content());
                    if (!syntax.valid()) {
                        return new TriggerValueCondition.Validation(false, syntax.detail());
                    }
                    if (!ChannelExpr.isParsable(behavior.durationTicks())
                            || !ChannelExpr.isParsable(behavior.signalStrength())) {
                        return new TriggerValueCondition.Validation(false, "激活信道行为参数无效");
                    }
                } else if (behavior.type() == AfnHousekeeperDraft.Behavior.Type.WAIT
                        && !ChannelExpr.isParsable(behavior.durationTicks())) {
                    return new TriggerValueCondition.Validation(false, "等待行为时间无效");
                }
            }
            TriggerValueCondition.Validation validation = TriggerValueCondition.validate(
                rule.valueCondition(), readableAliases);
            if (!validation.valid()) {
                return validation;
            }
        }
        return new TriggerValueCondition.Validation(true, "");
    }

    /**
     * Returns the current id and advances the counter, skipping 0; after -1 the next id is 1, and
     * after the largest long it wraps to the smallest, which is allowed.
     */
    private long nextLoadRequestId() {
        long value = nextLoadRequestId;
        nextLoadRequestId++;
        if (nextLoadRequestId == 0L) {
            nextLoadRequestId = 1L;
        }
        return value;
    }

    private long nextSaveRequestId() {
        long value = nextSaveRequestId;
        nextSaveRequestId++;
        if (nextSaveRequestId == 0L) {
            nextSaveRequestId = 1L;
        }
        return value;
    }

    /**
     * Records the selected binding's key, alias and list position; a key not found in the draft
     * gives an empty alias and index -1.
     */
    private BindingSelection bindingSelection() {
        for (int i = 0; i < draft.bindings().size(); i++) {
            AfnHousekeeperDraft.Binding value = draft.bindings().get(i);
            if (value.key().equals(selectedBindingKey)) {
                return new BindingSelection(value.key(), value.alias(), i);
            }
        }
        return new BindingSelection(selectedBindingKey, "", -1);
    }

    /**
     * Chooses a binding in the new draft by key, then by alias, then by the old position clamped
     * to the list. A binding at index 4 with no match in a 3-binding draft becomes index 2.
     * Dropdowns are closed, and a trigger selection that no longer exists falls back to the first
     * trigger or to none.
     */
    private void repairSelections(BindingSelection preferred) {
        String preferredKey = preferred == null ? selectedBindingKey : preferred.key();
        String preferredAlias = preferred == null ? "" : preferred.alias();
        int preferredIndex = preferred == null ? -1 : preferred.index();
        int selected = -1;
        for (int i = 0; i < draft.bindings().size(); i++) {
            AfnHousekeeperDraft.Binding value = draft.bindings().get(i);
            if (!preferredKey.isBlank() && value.key().equals(preferredKey)) {
                selected = i;
                break;
            }
        }
        if (selected < 0 && !preferredAlias.isBlank()) {
            for (int i = 0; i < draft.bindings().size(); i++) {
                if (preferredAlias.equals(draft.bindings().get(i).alias())) {
                    selected = i;
                    break;
                }
            }
        }
        if (selected < 0 && preferredIndex >= 0 && !draft.bindings().isEmpty()) {
            selected = Math.min(preferredIndex, draft.bindings().size() - 1);
        }
        selectedBindingKey = selected < 0 ? "" : draft.bindings().get(selected).key();
        bindingDropdownOpen = false;
        bindingDropdownOffset = 0;
        triggerBindingDropdownOpen = false;
        triggerBindingDropdownOffset = 0;
        if (draft.triggers().stream().noneMatch(trigger -> trigger.key().equals(selectedTriggerKey))) {
            selectedTriggerKey = draft.triggers().isEmpty() ? "" : draft.triggers().getFirst().key();
        }
    }

    private record BindingSelection(String key, String alias, int index) {
    }

    /**
     * Loading takes precedence, then unsaved changes under a neutral status, then the prefixed
     * "invalid:" and "long_signal_" families, then the fixed table.
     */
    private Component statusText() {
        if (!loaded && loadRecoveryActive) {
            return Component.literal("正在读取配置…");
        }
        if (dirty && (status.isBlank() || "ok".equals(status)
                || "loaded".equals(status) || "edited".equals(status))) {
            return Component.literal("未保存");
        }
        if (status.startsWith("invalid:")) {
            return invalidStatusText(status.substring("invalid:".length()));
        }
        if (status.startsWith("long_signal_")) {
            return longSignalStatusText(status);
        }
        return switch (status) {
            case "", "ok", "loaded" -> Component.empty();
            case "saved" -> Component.literal("已保存");
            case "saving" -> Component.literal("正在保存…");
            case "edited" -> Component.literal("未保存");
            case "invalid_binding" -> Component.literal("信道绑定已变化");
            case "invalid_trigger_value_condition" -> Component.literal("触发条件或激活信道配置无效，未保存");
            case "editing_syntax" -> Component.literal("语法未写完，可继续输入");
            case "rate_limited" -> Component.literal("操作过快，请稍后重试");
            case "loading", "reloading" -> Component.literal("正在读取配置…");
            case "load_timeout" -> Component.literal("读取超时，正在重试…");
            case "invalid_session" -> Component.literal("配置会话已失效，请重新打开");
            case "invalid_payload" -> Component.literal("配置数据无效，请重新打开");
            case "configuration_rejected" -> Component.literal("配置内容未通过校验");
            case "channel_no_read_permission" -> Component.literal("缺少该信道的读取权限");
            case "channel_no_write_permission" -> Component.literal("缺少该信道的写入权限");
            case "channel_access_unavailable" -> Component.literal("暂时无法核验信道权限");
            case "backend_unavailable" -> Component.literal("配置后端尚未接线");
            case "denied" -> Component.literal("无编辑权限");
            case "conflict" -> Component.literal("配置已变化，请重试");
            case "read_only" -> Component.literal("当前配置为只读");
            case "limit_exceeded" -> Component.literal("配置数量超过服务器限制");
            case "not_found" -> Component.literal("配置已不存在");
            case "invalid" -> Component.literal("配置内容无效");
            case "payload_too_large" -> Component.literal("配置内容过多，请精简后重试");
            case "save_failed" -> Component.literal("保存失败，请重试");
            case "save_timeout" -> Component.literal("保存超时，请重试");
            case "load_failed" -> Component.literal("读取配置失败");
            // Unknown codes that already contain Han characters are shown as they are; any other
            // unknown code gets a generic retry message.
            default -> Component.literal(containsHanCharacter(status)
                ? status : "操作未完成，请重试");
        };
    }

    /**
     * Maps each long-signal code to its message; unknown codes in this family get one shared
     * fallback.
     */
    private static Component longSignalStatusText(String code) {
        return switch (code) {
            case "long_signal_disable_pending" -> Component.literal("长信号正在关闭，请稍后重试");
            case "long_signal_quota_exceeded" -> Component.literal("长信号设备数量已达服务器上限");
            case "long_signal_no_write_permission" -> Component.literal("缺少该信道的长信号写入权限");
            case "long_signal_disabled" -> Component.literal("服务器未开启长信号功能");
            case "long_signal_invalid_channel" -> Component.literal("当前信道无法开启长信号");
            case "long_signal_unavailable" -> Component.literal("长信号服务暂不可用，请稍后重试");
            case "long_signal_rejected" -> Component.literal("长信号申请未通过");
            default -> Component.literal("长信号配置未能生效");
        };
    }

    /**
     * Maps server validation detail to a message. Blank or "configuration_rejected" get the
     * generic rejection text, and text with Han characters is shown as it is. Otherwise the first
     * matching substring in the order below decides, so text with both "binding key" and "trigger"
     * counts as a binding error.
     */
    private static Component invalidStatusText(String message) {
        if (message.isBlank() || "configuration_rejected".equals(message)) {
            return Component.literal("配置内容未通过校验");
        }
        if (containsHanCharacter(message)) {
            return Component.literal(message);
        }
        if (message.contains("size limit")) {
            return Component.literal("说明文字过长");
        }
        if (message.contains("binding key") || message.contains("binding identity")) {
            return Component.literal("信道编辑信息已失效，请重试");
        }
        if (message.contains("Binding ids and aliases") || message.contains("binding alias")) {
            return Component.literal("信道名称不能为空或重复");
        }
        if (message.contains("long-signal")) {
            return Component.literal("长信号数量超过服务器限制");
        }
        if (message.contains("logistics")) {
            return Component.literal("物流配置不完整或存在重复项");
        }
        if (message.contains("stock")) {
            return Component.literal("存量查询配置不完整或存在重复项");
        }
        if (message.contains("trigger")) {
            return Component.literal("来信提醒配置不完整");
        }
        if (message.contains("must receive") || message.contains("must send")
                || message.contains("requires write permission")
                || message.contains("persistent-output")) {
            return Component.literal("信道模式与已启用能力不匹配");
        }
        if (message.contains("server budget") || message.contains("server budgets")
                || message.startsWith("Too many ") || message.contains("exceeds its list limit")) {
            return Component.literal("配置数量或内容超过服务器限制");
        }
        return Component.literal("配置内容无效，请检查后重试");
    }

    /**
     * True if any code point belongs to the Han script, which marks text that can be shown to the
     * player as it is.
     */
    private static boolean containsHanCharacter(String value) {
        return value.codePoints().anyMatch(codePoint ->
            Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN);
    }
}
