/*
 * Provides a scrollable multiline text box for a trigger condition that draws and reacts to the
 * mouse only inside a fixed clip rectangle. A vanilla MultilineTextField subclass does the
 * editing, and its wrapped lines, cursor and selection are read back as LineView index ranges for
 * drawing. All text set, pasted or typed passes through TriggerValueCondition.normalize first.
 * Each character is coloured by ConditionSyntaxHighlighter, recomputed only when the value
 * changes, and the cursor and selection are placed by measuring substrings of each line. The text
 * field's cursor listener scrolls the view to keep the cursor line visible, and a line is always 9
 * pixels high.
 */
package com.daltedex.maid.client;

import com.daltedex.maid.config.TriggerValueCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractScrollWidget;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

/**
 * Compact trigger-condition editor. It keeps syntax highlighting, wrapping, multiline paste and cursor
 * motion while staying inside a small clipped region.
 */
final class TriggerConditionEditBox extends AbstractScrollWidget {
    private static final int CURSOR_COLOR = 0xFFD0D0D0;
    private static final int PLACEHOLDER_COLOR = 0xCC8E897F;

    private final Font font;
    private final Component placeholder;
    private final InspectableTextField textField;
    /**
     * Screen-space clip bounds, separate from the widget bounds. renderWidget uses them as the
     * scissor and insideViewport uses them for mouse tests, so parts of the box outside this
     * region neither draw nor take input.
     */
    private final int clipLeft;
    private final int clipTop;
    private final int clipRight;
    private final int clipBottom;

    /**
     * Start of the cursor blink cycle; setFocused resets it so the cursor shows as soon as the box
     * gains focus.
     */
    private long focusedTime = Util.getMillis();
    /**
     * highlightedValue is the text that colors was computed for. drawHighlightedLine indexes
     * colors by character position, so updateHighlight must run before a changed value is drawn.
     */
    private String highlightedValue = "";
    private int[] colors = new int[0];
    /**
     * Handle from OptionalImeFocus, created on first focus and reused for every later focus
     * change.
     */
    private Object imeFocus;

    TriggerConditionEditBox(Font font, int x, int y, int width, int height, Component placeholder,
                             Component message, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
        this.clipLeft = clipLeft;
        this.clipTop = clipTop;
        this.clipRight = clipRight;
        this.clipBottom = clipBottom;
        // The wrap width leaves out the padding so that wrapped lines fit inside the drawn inner
        // area.
        this.textField = new InspectableTextField(font, width - totalInnerPadding());
        textField.setCursorListener(this::scrollToCursor);
    }

    void setCharacterLimit(int limit) {
        textField.setCharacterLimit(limit);
    }

    void setValueListener(Consumer<String> listener) {
        textField.setValueListener(listener);
    }

    void setValue(String value) {
        // Normalizes the value before storing it, so getValue returns the normalized form rather
        // than the string passed in.
        textField.setValue(TriggerValueCondition.normalize(value));
    }

    String getValue() {
        return textField.value();
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE,
                Component.translatable("gui.narrate.editBox", getMessage(), getValue()));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks inside the widget bounds but outside the clip region are refused, so nothing
        // hidden by clipping reacts.
        if (!insideViewport(mouseX, mouseY)) return false;
        // A left click in the text area moves the cursor there, and Shift extends the selection.
        // Other clicks, such as those on the scrollbar, go to the base widget.
        if (withinContentAreaPoint(mouseX, mouseY) && button == 0) {
            textField.setSelecting(Screen.hasShiftDown());
            seekCursorScreen(mouseX, mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!insideViewport(mouseX, mouseY)) return false;
        // The base widget handles scrollbar dragging first; only other drags move the cursor.
        if (super.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        if (withinContentAreaPoint(mouseX, mouseY) && button == 0) {
            // Selecting is forced on while seeking so that dragging extends the selection from its
            // anchor. It is then reset to the Shift state so later cursor moves behave normally.
            textField.setSelecting(true);
            seekCursorScreen(mouseX, mouseY);
            textField.setSelecting(Screen.hasShiftDown());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!insideViewport(mouseX, mouseY)) return false;
        // Reports the event as handled only if the scroll position actually changed, so a scroll
        // at either limit can reach the parent.
        double before = scrollAmount();
        super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        return Double.compare(before, scrollAmount()) != 0;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return insideViewport(mouseX, mouseY) && super.isMouseOver(mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !isFocused()) return false;
        // A paste is normalized as one whole string before insertion, not character by character.
        if (Screen.isPaste(keyCode)) {
            textField.insertText(TriggerValueCondition.normalize(
                    Minecraft.getInstance().keyboardHandler.getClipboard()));
            return true;
        }
        return textField.keyPressed(keyCode);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!active || !visible || !isFocused() || !StringUtil.isAllowedChatCharacter(codePoint)) return false;
        textField.insertText(TriggerValueCondition.normalize(Character.toString(codePoint)));
        return true;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
        // Hover is cleared when the mouse is outside the clip region, even if it is within the
        // widget bounds.
        isHovered = isHovered && insideViewport(mouseX, mouseY);
        super.renderWidget(graphics, mouseX, mouseY, partialTick);
        graphics.disableScissor();
    }

    @Override
    protected void renderContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        String value = textField.value();
        // The placeholder appears only when the box is empty and unfocused; a focused empty box
        // draws the cursor instead.
        if (value.isEmpty() && !isFocused()) {
            graphics.drawWordWrap(font, placeholder, getX() + innerPadding(), getY() + innerPadding(),
                    width - totalInnerPadding(), PLACEHOLDER_COLOR);
            return;
        }
        updateHighlight(value);

        int cursor = textField.cursor();
        // Blinks with 300 ms on and 300 ms off. For example, 650 ms after focus, 650 / 300 = 2,
        // which is even, so the cursor is visible.
        boolean cursorVisible = isFocused() && (Util.getMillis() - focusedTime) / 300L % 2L == 0L;
        // A cursor inside the text is drawn as a vertical bar on its line. A cursor at the very
        // end is drawn as "_" after the last drawn line.
        boolean cursorWithinText = cursor < value.length();
        int lastEndX = getX() + innerPadding() - 1;
        int lastY = getY() + innerPadding();
        int lineY = lastY;
        for (LineView line : textField.lines()) {
            // Only lines that overlap the content area are drawn, but lineY still advances for
            // every line so the offsets stay correct.
            if (withinContentAreaTopBottom(lineY, lineY + 9)) {
                lastEndX = drawHighlightedLine(graphics, value, line, lineY) - 1;
                if (cursorVisible && cursorWithinText && cursor >= line.begin() && cursor <= line.end()) {
                    int cursorX = getX() + innerPadding() + font.width(value.substring(line.begin(), cursor));
                    graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + 10, CURSOR_COLOR);
                }
            }
            lastY = lineY;
            lineY += 9;
        }

        // lastEndX and lastY come from the last drawn line, so the end-of-text cursor sits just
        // after its final glyph.
        if (cursorVisible && !cursorWithinText && withinContentAreaTopBottom(lastY, lastY + 9)) {
            graphics.drawString(font, "_", lastEndX, lastY, CURSOR_COLOR, false);
        }

        if (textField.hasSelection()) {
            LineView selected = textField.selected();
            int baseX = getX() + innerPadding();
            lineY = getY() + innerPadding();
            for (LineView line : textField.lines()) {
                // Lines that end before the selection are skipped, and the loop stops at the first
                // line that starts after it.
                if (selected.begin() > line.end()) {
                    lineY += 9;
                    continue;
                }
                if (line.begin() > selected.end()) break;
                if (withinContentAreaTopBottom(lineY, lineY + 9)) {
                    // The highlight starts at the later of the selection start and the line start.
                    // It runs to the full inner width when the selection continues past this line;
                    // otherwise it ends at the measured selection end.
                    int selectionX = font.width(value.substring(line.begin(), Math.max(selected.begin(), line.begin())));
                    int selectionEnd = selected.end() > line.end() ? width - innerPadding()
                            : font.width(value.substring(line.begin(), selected.end()));
                    graphics.fill(RenderType.guiTextHighlight(), baseX + selectionX, lineY,
                            baseX + selectionEnd, lineY + 9, 0xff0000ff);
                }
                lineY += 9;
            }
        }
    }

    @Override
    protected void renderDecorations(GuiGraphics graphics) {
        // Draws a scrollbar at the right edge in place of the base widget's own scrollbar.
        if (!scrollbarVisible()) return;
        int trackTop = getY() + 3;
        int trackHeight = Math.max(1, getHeight() - 6);
        int contentHeight = Math.max(getHeight(), getInnerHeight() + 4);
        // The thumb is sized by the visible share of the content. For height 40: track 34; with 10
        // lines, the content is max(40, 90 + 4) = 94, and the thumb is max(6, 34 × 36 / 94) = 13.
        // That leaves 21 pixels of travel, scaled by scrollAmount / maxScroll.
        int thumbHeight = Math.max(6, trackHeight * Math.max(1, getHeight() - 4) / contentHeight);
        thumbHeight = Math.min(trackHeight, thumbHeight);
        int travel = Math.max(0, trackHeight - thumbHeight);
        int maxScroll = getMaxScrollAmount();
        int thumbTop = trackTop + (maxScroll <= 0 ? 0 : (int) Math.round(travel * scrollAmount() / maxScroll));
        int trackX = getX() + getWidth() - 3;
        graphics.fill(trackX, trackTop, trackX + 1, trackTop + trackHeight, 0x6646382D);
        graphics.fill(trackX - 1, thumbTop, trackX + 1, thumbTop + thumbHeight, 0xFF8B735B);
    }

    @Override
    public int getInnerHeight() {
        return 9 * textField.getLineCount();
    }

    @Override
    protected boolean scrollbarVisible() {
        // Compares against a fractional visible line count, so a partly visible last line also
        // brings up the scrollbar.
        return textField.getLineCount() > displayableLineCount();
    }

    @Override
    protected double scrollRate() {
        // One wheel step scrolls half a line.
        return 9.0 / 2.0;
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (focused) {
            focusedTime = Util.getMillis();
            if (imeFocus == null) imeFocus = OptionalImeFocus.create();
        }
        OptionalImeFocus.setFocused(imeFocus, focused);
    }

    private void scrollToCursor() {
        double amount = scrollAmount();
        // Finds the first visible line from the scroll offset. If the cursor is at or before that
        // line's start, the cursor line goes to the top. If it is past the end of the last visible
        // line, it goes to the bottom, e.g. amount = line × 9 − height + 9 + padding.
        LineView first = textField.line((int) (amount / 9.0));
        if (textField.cursor() <= first.begin()) {
            amount = textField.getLineAtCursor() * 9.0;
        } else {
            LineView last = textField.line((int) ((amount + height) / 9.0) - 1);
            if (textField.cursor() > last.end()) {
                amount = textField.getLineAtCursor() * 9.0 - height + 9.0 + totalInnerPadding();
            }
        }
        // The vanilla setScrollAmount clamps the computed amount into the valid scroll range.
        setScrollAmount(amount);
    }

    private double displayableLineCount() {
        return (height - totalInnerPadding()) / 9.0;
    }

    private void seekCursorScreen(double mouseX, double mouseY) {
        // Converts screen coordinates to text coordinates by removing the widget origin and
        // padding and adding the scroll offset.
        textField.seekCursorToPoint(mouseX - getX() - innerPadding(),
                mouseY - getY() - innerPadding() + scrollAmount());
    }

    private int drawHighlightedLine(GuiGraphics graphics, String value, LineView line, int lineY) {
        int drawX = getX() + innerPadding();
        // Draws each run of equal colour with one drawString call and returns the x just past the
        // last glyph, which drawString itself returns.
        for (int cursor = line.begin(); cursor < line.end();) {
            int color = colors[cursor];
            int end = cursor + 1;
            while (end < line.end() && colors[end] == color) end++;
            drawX = graphics.drawString(font, value.substring(cursor, end), drawX, lineY, color, false);
            cursor = end;
        }
        return drawX;
    }

    private void updateHighlight(String value) {
        if (value.equals(highlightedValue)) return;
        highlightedValue = value;
        colors = ConditionSyntaxHighlighter.colorize(value);
    }

    private boolean insideViewport(double x, double y) {
        return x >= clipLeft && x < clipRight && y >= clipTop && y < clipBottom;
    }

    /**
     * A half-open character range [begin, end) into the current text value, used for wrapped lines
     * and for the selection.
     */
    private record LineView(int begin, int end) {
    }

    /** Exposes vanilla's wrapped-line model without copying its private word-wrapping implementation. */
    private static final class InspectableTextField extends MultilineTextField {
        private InspectableTextField(Font font, int width) {
            super(font, width);
        }

        /**
         * Builds a new list on every call from the field's current wrapping; renderContents calls
         * it up to twice per frame.
         */
        private List<LineView> lines() {
            List<LineView> result = new ArrayList<>();
            for (MultilineTextField.StringView line : iterateLines()) {
                result.add(new LineView(line.beginIndex(), line.endIndex()));
            }
            return result;
        }

        private LineView selected() {
            MultilineTextField.StringView selected = getSelected();
            return new LineView(selected.beginIndex(), selected.endIndex());
        }

        private LineView line(int index) {
            MultilineTextField.StringView line = getLineView(index);
            return new LineView(line.beginIndex(), line.endIndex());
        }
    }
}
