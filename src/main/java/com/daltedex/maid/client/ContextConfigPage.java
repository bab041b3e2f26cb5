/*
 * Builds the page of the housekeeper config screen that edits the draft's enabled and auto-execute
 * flags plus one shared text box for responsibility and environment. init lays out the toggles and
 * editor, then reflowLayout computes the content height, clamps the screen-held scroll offset and
 * registers the scrollbar under the key "context". The screen calls back through
 * scrollbarOffsetChanged when that bar moves, and each edit in the box writes the split text back
 * to the draft, marks the screen dirty and reflows. render only draws the section label, clipped
 * to the page viewport.
 */
package com.daltedex.maid.client;

import com.daltedex.maid.network.AfnHousekeeperDraft;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class ContextConfigPage extends AfnConfigPage {
    private static final int TEXT_LINE_HEIGHT = 9;
    private static final int MAX_VISIBLE_TEXT_LINES = 7;
    private static final int MIN_VISIBLE_TEXT_LINES = 6;
    private static final int TEXT_BOX_PADDING = 8;
    /**
     * Room for two 1024-code-point halves plus the joining newline, matching the split in
     * storeCombinedContext.
     */
    private static final int MAX_COMBINED_CONTEXT = 1024 + 1 + 1024;

    private int x;
    private int y;
    private int contextLabelY;
    private int contextBoxY;
    private int contextBoxHeight;
    private int totalContentHeight;
    /**
     * Vertical scroll of the page content, kept equal to the screen's context scroll offset.
     */
    private int scrollY;
    private int widgetWidth;
    private int viewportHeight;
    private AfnToggleButton enabledToggle;
    private AfnToggleButton autoExecuteToggle;
    private ViewportMultiLineEditBox contextBox;

    ContextConfigPage(AfnHousekeeperScreen screen) {
        super(screen);
    }

    @Override
    void init() {
        AfnHousekeeperDraft draft = screen.draft();
        this.x = screen.contentX() + 2;
        this.y = screen.contentY() + 1;
        // Width is kept at least 116 so two toggles of at least 54 plus a 3-pixel gap fit; for a
        // width of 200 each toggle gets (200 - 3) / 2 = 98.
        this.widgetWidth = Math.max(116, screen.scrollbarX() - x - 3);
        this.viewportHeight = Math.max(40, screen.contentBottom() - y - 1);
        int toggleWidth = Math.max(54, (widgetWidth - 3) / 2);
        this.enabledToggle = screen.toggle(x, y, toggleWidth, "启用AFN管家", draft.enabled(),
                draft::setEnabled);
        enabledToggle.setTooltip(Tooltip.create(Component.literal("启用管家")));
        this.autoExecuteToggle = screen.toggle(x + toggleWidth + 3, y, toggleWidth, "自动执行",
                draft.autoExecuteEnabled(), draft::setAutoExecuteEnabled);
        autoExecuteToggle.setTooltip(Tooltip.create(Component.literal("免确认执行")));
        setToggleClip(enabledToggle);
        setToggleClip(autoExecuteToggle);

        // Responsibility and environment are edited together in one box and
        // split again at the responsibility limit while storing.
        this.contextBox = createEditor(
                combinedContext(draft),
                Component.literal("填写职责、环境与场景约定"),
                text -> storeCombinedContext(draft, text));
        // Must run after the toggles and editor exist, since positionWidgets moves all three.
        reflowLayout();
    }

    @Override
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.enableScissor(x, y, x + widgetWidth, y + viewportHeight);
        drawLabel(graphics, "职责与环境", contextLabelY);
        graphics.disableScissor();
    }

    @Override
    boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Wheel input goes to the editor only when its text is taller than the box; otherwise the
        // page does not consume it.
        if (hasInnerOverflow(contextBox) && contextBox.isMouseOver(mouseX, mouseY)) {
            return contextBox.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
        }
        return false;
    }

    @Override
    boolean scrollbarOffsetChanged(String key) {
        // Other pages share the screen's scrollbar callbacks, so only the "context" key is handled
        // here.
        if (!"context".equals(key)) {
            return false;
        }
        this.scrollY = screen.contextScrollOffset();
        positionWidgets();
        return true;
    }

    private ViewportMultiLineEditBox createEditor(String value, Component hint,
            Consumer<String> responder) {
        ViewportMultiLineEditBox box = new ViewportMultiLineEditBox(screen.uiFont(),
                x, y, widgetWidth, MAX_VISIBLE_TEXT_LINES * TEXT_LINE_HEIGHT + TEXT_BOX_PADDING, hint, hint, x, y,
                x + widgetWidth, y + viewportHeight);
        box.setCharacterLimit(MAX_COMBINED_CONTEXT);
        // The value is set before the listener is attached, so filling the box does not mark the
        // screen dirty or reflow while contextBox is still unassigned.
        box.setValue(value == null ? "" : value);
        box.setValueListener(text -> {
            responder.accept(text);
            screen.markDirty();
            reflowLayout();
        });
        return screen.addPageWidget(box);
    }

    private void reflowLayout() {
        this.contextBoxHeight = editorHeight(contextBox);
        // Label and box offsets are relative to the page top; the box starts 10 pixels below the
        // label, at 25.
        this.contextLabelY = 15;
        this.contextBoxY = contextLabelY + 10;

        this.totalContentHeight = contextBoxY + contextBoxHeight;
        // With a viewport of 60 and a 71-pixel box, total height is 96 and the offset is clamped
        // to at most 36.
        int maxScroll = Math.max(0, totalContentHeight - viewportHeight);
        int candidateScroll = Math.min(screen.contextScrollOffset(), maxScroll);
        this.scrollY = Math.max(0, Math.min(candidateScroll, maxScroll));
        screen.setContextScrollOffset(scrollY);
        screen.configureScrollbar("context", x, y, widgetWidth, viewportHeight,
                screen.scrollbarX(), y, viewportHeight, totalContentHeight, viewportHeight,
                TEXT_LINE_HEIGHT, screen::contextScrollOffset, screen::setContextScrollOffset);
        positionWidgets();
    }

    private void positionWidgets() {
        enabledToggle.setY(y - scrollY);
        autoExecuteToggle.setY(y - scrollY);
        contextBox.setY(y + contextBoxY - scrollY);
        contextBox.setHeight(contextBoxHeight);
    }

    private int editorHeight(ViewportMultiLineEditBox box) {
        // Inner text height is clamped to 6 to 7 lines (54 to 63 pixels), then padding is added;
        // an inner height of 100 gives 63 + 8 = 71.
        int text = Math.min(MAX_VISIBLE_TEXT_LINES * TEXT_LINE_HEIGHT,
                Math.max(MIN_VISIBLE_TEXT_LINES * TEXT_LINE_HEIGHT, box.getInnerHeight()));
        return text + TEXT_BOX_PADDING;
    }

    private boolean hasInnerOverflow(ViewportMultiLineEditBox box) {
        // True when the text needs more room than the capped box height, so the box has its own
        // scrolling to do.
        return box != null && box.getInnerHeight() + TEXT_BOX_PADDING > box.getHeight();
    }

    private void drawLabel(GuiGraphics graphics, String text, int absoluteYInPage) {
        graphics.drawString(screen.uiFont(), text,
                x + 1, y + absoluteYInPage - scrollY + 2, 0xFF665A4B, false);
    }

    private void setToggleClip(AfnToggleButton button) {
        button.setClipBounds(x, y, x + widgetWidth, y + viewportHeight);
    }

    private static String combinedContext(AfnHousekeeperDraft draft) {
        // Both parts are stripped and joined with a single newline only when both are non-empty,
        // so an empty part adds no blank line.
        String responsibility = draft.responsibility() == null ? "" : draft.responsibility().strip();
        String environment = draft.environment() == null ? "" : draft.environment().strip();
        if (responsibility.isEmpty()) {
            return environment;
        }
        if (environment.isEmpty()) {
            return responsibility;
        }
        return responsibility + "\n" + environment;
    }

    private static void storeCombinedContext(AfnHousekeeperDraft draft, String value) {
        String normalized = value == null ? "" : value;
        int count = normalized.codePointCount(0, normalized.length());
        // Text of up to 1024 code points goes entirely to responsibility and clears environment.
        if (count <= 1024) {
            draft.setResponsibility(normalized);
            draft.setEnvironment("");
            return;
        }
        // The split is by code points so a surrogate pair is never cut; for 1500 code points, the
        // first 1024 become responsibility and the rest environment.
        int responsibilityEnd = normalized.offsetByCodePoints(0, 1024);
        int environmentStart = responsibilityEnd;
        // One newline at the split point is dropped so the separator added by combinedContext does
        // not build up on each load and save.
        if (environmentStart < normalized.length() && normalized.charAt(environmentStart) == '\n') {
            environmentStart++;
        }
        draft.setResponsibility(normalized.substring(0, responsibilityEnd));
        draft.setEnvironment(normalized.substring(environmentStart));
    }

}
