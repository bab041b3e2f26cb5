/*
 * A multi-line text editor widget that sits on a pannable, zoomable canvas. It converts pointer
 * events from screen space into the widget's own coordinates, clips drawing to a fixed screen
 * rectangle, and draws its own background, text, caret, selection and scrollbar. The wrapped
 * MultilineTextField is reached by reflection through TEXT_FIELD and is rebuilt whenever the width
 * changes, so wrapping follows the new width. Text can be drawn plain, with output syntax colors
 * or with per-character condition colors, in one of two skins. Every hit test and clip reads the
 * values last given to setCanvasTransform and setRenderScale.
 */
package com.daltedex.maid.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * World values are the widget's own x/y units before the canvas transform. Screen values are what
 * mouse events and the scissor use. The two are related by screen = canvas + pan + world *
 * renderScale.
 */
final class ViewportMultiLineEditBox extends MultiLineEditBox {
    private static final int CANVAS_TEXT = -9418706;
    private static final int CANVAS_PLACEHOLDER = -862753974;
    private static final int CANVAS_CURSOR = -6660040;
    private static final int CANVAS_SELECTION = -1721857176;
    private static final int HOUSEKEEPER_SELECTION = 0x66FFFFFF;
    private static final ResourceLocation CANVAS_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("touhou_little_maid_afn", "textures/gui/canvas.png");
    private static final ResourceLocation HOUSEKEEPER_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("touhou_little_maid_afn", "textures/gui/maid_editor.png");
    private static final int CANVAS_TEXTURE_WIDTH = 473;
    private static final int CANVAS_TEXTURE_HEIGHT = 241;
    /**
     * Holds the first declared MultiLineEditBox field whose type is MultilineTextField, or null
     * when none was found or access failed. Each reader below falls back to an empty or zero
     * default in that case, because calling get on a null Field throws a NullPointerException,
     * which they catch.
     */
    private static final Field TEXT_FIELD;

    // Locate the private MultilineTextField of MultiLineEditBox by its type.
    static {
        Field field = null;
        try {
            for (Field candidate : MultiLineEditBox.class.getDeclaredFields()) {
                if (candidate.getType() == MultilineTextField.class) {
                    candidate.setAccessible(true);
                    field = candidate;
                    break;
                }
            }
        } catch (RuntimeException ignored) {
        }
        TEXT_FIELD = field;
    }

    /**
     * Kept so that rebuilt text fields and the caret and selection measurements use the same font
     * that was given to the superclass.
     */
    private final Font editorFont;
    private final Component placeholder;
    private Consumer<String> valueListener;
    /**
     * Copies of what was handed to the superclass, set again on each rebuilt text field so that a
     * width change keeps the limit and the listener.
     */
    private int characterLimit = Integer.MAX_VALUE;
    /**
     * Content width the current text field was built for. A resize that yields the same width
     * skips the rebuild.
     */
    private int syncedContentWidth;
    /**
     * Stays false while the superclass constructor runs, so syncTextFieldWidth ignores any
     * setWidth that reaches the override before this point.
     */
    private boolean initialized;

    /**
     * Screen-space clip rectangle, half-open on the right and bottom. Nothing is drawn or hit
     * outside it.
     */
    private final int clipLeft;
    private final int clipTop;
    private final int clipRight;
    private final int clipBottom;
    private final int outerLayoutWidth;
    private int textFieldLayoutWidth;

    /**
     * Canvas transform from world to screen: screen = canvasX + canvasPanX + world * renderScale,
     * and likewise for y.
     */
    private double renderScale = 1.0D;
    private double canvasX;
    private double canvasY;
    private double canvasPanX;
    private double canvasPanY;
    /**
     * True only while a translated event is forwarded to the superclass, so that isMouseOver
     * answers in world coordinates during that call.
     */
    private boolean translatedPointer;
    /**
     * When true, the normal render pass draws nothing and only renderManually draws the widget.
     */
    private boolean manualRenderOnly;
    private boolean housekeeperSkin;

    /**
     * At most one highlighter is on through these setters, since turning one on clears the other.
     */
    private boolean syntaxHighlight;
    private boolean conditionHighlight;
    /**
     * Cache of condition colors, one per character of conditionColorsKey, recomputed only when the
     * text differs from that key.
     */
    private String conditionColorsKey = "";
    private int[] conditionColors = new int[0];

    void useHousekeeperInputSkin() {
        this.housekeeperSkin = true;
    }

    void setSyntaxHighlight(boolean enabled) {
        this.syntaxHighlight = enabled;
        if (enabled) this.conditionHighlight = false;
    }

    void setConditionHighlight(boolean enabled) {
        this.conditionHighlight = enabled;
        if (enabled) this.syntaxHighlight = false;
    }

    ViewportMultiLineEditBox(
        Font font,
        int x,
        int y,
        int width,
        int height,
        Component placeholder,
        Component message,
        int clipLeft,
        int clipTop,
        int clipRight,
        int clipBottom
    ) {
        // Defaults the text layout width to the box width less 8. A width of 120 lays text out in
        // 112, and any width below 9 still gives 1.
        this(font, x, y, width, Math.max(1, width - 8), height, placeholder, message,
            clipLeft, clipTop, clipRight, clipBottom);
    }

    ViewportMultiLineEditBox(
        Font font,
        int x,
        int y,
        int width,
        int textLayoutWidth,
        int height,
        Component placeholder,
        Component message,
        int clipLeft,
        int clipTop,
        int clipRight,
        int clipBottom
    ) {
        // The superclass is built at textLayoutWidth + 8, matching the width - 8 relation that
        // setWidth uses. With width 200 and textLayoutWidth 150 it starts at 158 and is widened to
        // 200 just below.
        super(font, x, y, Math.max(1, textLayoutWidth + 8), height, placeholder, message);
        this.editorFont = font;
        this.placeholder = placeholder;
        this.outerLayoutWidth = Math.max(1, width);
        this.textFieldLayoutWidth = Math.max(1, textLayoutWidth);
        this.syncedContentWidth = Math.max(1, textLayoutWidth);
        // Later setWidth calls sync the field width; here the field keeps textLayoutWidth.
        this.initialized = true;
        // Calls the superclass directly rather than the override, so the box reaches its outer
        // width without a field rebuild.
        super.setWidth(Math.max(1, width));
        this.clipLeft = clipLeft;
        this.clipTop = clipTop;
        this.clipRight = clipRight;
        this.clipBottom = clipBottom;
    }

    @Override
    public void setWidth(int width) {
        // Every later resize rebuilds the field at width - 8, so setWidth(208) lays text out in
        // 200. The rebuild is skipped when that equals the current content width.
        super.setWidth(width);
        syncTextFieldWidth(Math.max(1, width - 8));
    }

    @Override
    public void setCharacterLimit(int characterLimit) {
        // Stored before being passed on so that a later field rebuild can apply it again.
        this.characterLimit = characterLimit;
        super.setCharacterLimit(characterLimit);
    }

    @Override
    public void setValueListener(Consumer<String> valueListener) {
        this.valueListener = valueListener;
        super.setValueListener(valueListener);
    }

    /**
     * Swaps the wrapped text field for a new one at contentWidth, carrying over the text, cursor,
     * character limit, value listener and a scroll-to-cursor listener. Any reflective failure
     * returns before syncedContentWidth changes, so the old field stays in place and the next
     * resize tries again.
     */
    private void syncTextFieldWidth(int contentWidth) {
        if (!this.initialized || contentWidth == this.syncedContentWidth || TEXT_FIELD == null) {
            return;
        }

        MultilineTextField old;
        try {
            old = (MultilineTextField) TEXT_FIELD.get(this);
        } catch (IllegalAccessException exception) {
            return;
        }
        if (old == null) {
            return;
        }

        String value = old.value();
        int cursor = old.cursor();
        MultilineTextField replacement = new MultilineTextField(this.editorFont, contentWidth);
        // The limit is set before the value so that it is already in force when the text is copied
        // in.
        replacement.setCharacterLimit(this.characterLimit);
        replacement.setValue(value);
        // The cursor is always restored. Larger cursors are clamped to the text length.
        if (cursor >= 0) {
            replacement.seekCursor(Whence.ABSOLUTE, Math.min(cursor, value.length()));
        }
        replacement.setCursorListener(() -> {
            int line = replacement.getLineAtCursor();
            if (line < 0) {
                return;
            }
            double top = line * 9.0D;
            double bottom = top + 9.0D;
            // At least one line counts as visible, even when the box is shorter than its padding.
            double visible = Math.max(9.0D, this.getHeight() - this.totalInnerPadding());
            double current = this.scrollAmount();
            if (top < current) {
                this.setScrollAmount(top);
            } else if (bottom > current + visible) {
                this.setScrollAmount(bottom - visible);
            }
        });
        // Registered after setValue, so copying the text into the new field does not fire the
        // listener.
        if (this.valueListener != null) {
            replacement.setValueListener(this.valueListener);
        }
        try {
            TEXT_FIELD.set(this, replacement);
        } catch (IllegalAccessException | RuntimeException exception) {
            return;
        }
        this.textFieldLayoutWidth = contentWidth;
        this.syncedContentWidth = contentWidth;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Normal render passes skip the widget entirely while manual rendering is on.
        // renderManually clears the flag for its own call.
        if (manualRenderOnly) {
            return;
        }

        // The clip box is the widget's screen rectangle intersected with the viewport. If the two
        // do not overlap, not even the background is drawn.
        int left = Math.max(clipLeft, screenX(getX()));
        int top = Math.max(clipTop, screenY(getY()));
        int right = Math.min(clipRight, screenX(getX() + getWidth()));
        int bottom = Math.min(clipBottom, screenY(getY() + getHeight()));
        if (right <= left || bottom <= top) {
            return;
        }

        // The background is drawn before the scissor is enabled, so it is not clipped to the
        // viewport.
        drawEditorBackground(graphics);

        graphics.enableScissor(left, top, right, bottom);
        try {
            // Hover is recomputed each frame from the same viewport and widget tests that the
            // mouse handlers use.
            this.isHovered = insideViewport(mouseX, mouseY) && insideWidget(mouseX, mouseY);
            graphics.pose().pushPose();
            // Contents are shifted up by the scroll amount and receive the pointer in world
            // coordinates, rounded to whole units.
            graphics.pose().translate(0.0D, -scrollAmount(), 0.0D);
            renderContents(graphics,
                (int) Math.round(worldMouseX(mouseX)),
                (int) Math.round(worldMouseY(mouseY)),
                partialTick);
            graphics.pose().popPose();
        } finally {
            // The scissor is disabled in finally, so a failure while drawing cannot leave it
            // active for later widgets.
            graphics.disableScissor();
        }
        // The scrollbar is drawn after the scissor ends, at the unscrolled position.
        renderDecorations(graphics);
    }

    @Override
    protected void renderDecorations(GuiGraphics graphics) {
        // Draws a 1-unit track and a 2-unit thumb just inside the right edge. Thumb height is the
        // height squared over inner height plus 4, at least 8. Height 100 with inner height 296
        // gives 33; with travel 67 and max scroll 200, a scroll of 100 puts the thumb 34 below the
        // top.
        if (!scrollbarVisible()) {
            return;
        }
        int max = getMaxScrollAmount();
        if (max <= 0) {
            return;
        }
        int trackX = getX() + getWidth() - 2;
        int thumbHeight = Math.max(8, (int) ((long) getHeight() * getHeight()
            / Math.max(1, getInnerHeight() + 4)));
        int travel = Math.max(0, getHeight() - thumbHeight);
        int thumbY = getY() + (int) Math.round(scrollAmount() * travel / max);
        graphics.fill(trackX, getY(), trackX + 1, getY() + getHeight(), 0x3370482E);
        graphics.fill(trackX, thumbY, trackX + 2, thumbY + thumbHeight, 0xCC70482E);
    }

    /**
     * Nine-slice from the canvas texture. The corners are 1x1 samples, and the edges and centre
     * are stretched from fixed strips starting at row 153, so the box can take any size of at
     * least 4x4.
     */
    private void drawEditorBackground(GuiGraphics graphics) {
        int boxWidth = Math.max(4, getWidth());
        int boxHeight = Math.max(4, getHeight());
        if (housekeeperSkin) {
            drawHousekeeperBackground(graphics, boxWidth, boxHeight);
            return;
        }
        int sourceTop = 153;
        int innerWidth = boxWidth - 2;
        int innerHeight = boxHeight - 2;

        graphics.blit(CANVAS_TEXTURE, getX(), getY(), 1, 1,
            7.0F, sourceTop, 1, 1, CANVAS_TEXTURE_WIDTH, CANVAS_TEXTURE_HEIGHT);
        graphics.blit(CANVAS_TEXTURE, getX() + 1, getY(), innerWidth, 1,
            8.0F, sourceTop, 150, 1, CANVAS_TEXTURE_WIDTH, CANVAS_TEXTURE_HEIGHT);
        graphics.blit(CANVAS_TEXTURE, getX() + boxWidth - 1, getY(), 1, 1,
            158.0F, sourceTop, 1, 1, CANVAS_TEXTURE_WIDTH, CANVAS_TEXTURE_HEIGHT);

        graphics.blit(CANVAS_TEXTURE, getX(), getY() + 1, 1, innerHeight,
            6.0F, sourceTop + 1, 1, 11, CANVAS_TEXTURE_WIDTH, CANVAS_TEXTURE_HEIGHT);
        graphics.blit(CANVAS_TEXTURE, getX() + 1, getY() + 1, innerWidth, innerHeight,
            7.0F, sourceTop + 1, 152, 11, CANVAS_TEXTURE_WIDTH, CANVAS_TEXTURE_HEIGHT);
        graphics.blit(CANVAS_TEXTURE, getX() + boxWidth - 1, getY() + 1, 1, innerHeight,
            159.0F, sourceTop + 1, 1, 11, CANVAS_TEXTURE_WIDTH, CANVAS_TEXTURE_HEIGHT);

        graphics.blit(CANVAS_TEXTURE, getX(), getY() + boxHeight - 1, 1, 1,
            7.0F, sourceTop + 12, 1, 1, CANVAS_TEXTURE_WIDTH, CANVAS_TEXTURE_HEIGHT);
        graphics.blit(CANVAS_TEXTURE, getX() + 1, getY() + boxHeight - 1, innerWidth, 1,
            8.0F, sourceTop + 12, 150, 1, CANVAS_TEXTURE_WIDTH, CANVAS_TEXTURE_HEIGHT);
        graphics.blit(CANVAS_TEXTURE, getX() + boxWidth - 1, getY() + boxHeight - 1, 1, 1,
            158.0F, sourceTop + 12, 1, 1, CANVAS_TEXTURE_WIDTH, CANVAS_TEXTURE_HEIGHT);
    }

    /**
     * Nine-slice from a 103x18 region of the editor texture with corners of up to 2 units. The
     * corner size shrinks for tiny boxes, so a 3x3 box uses 1-unit corners and a 1-unit centre.
     */
    private void drawHousekeeperBackground(GuiGraphics graphics, int boxWidth, int boxHeight) {
        int edge = Math.min(2, Math.min(boxWidth / 2, boxHeight / 2));
        int innerWidth = Math.max(1, boxWidth - edge * 2);
        int innerHeight = Math.max(1, boxHeight - edge * 2);
        int u = 512;
        int v = 72;
        int sourceWidth = 103;
        int sourceHeight = 18;
        int textureWidth = 822;
        int textureHeight = 288;
        int sourceInnerWidth = sourceWidth - edge * 2;
        int sourceInnerHeight = sourceHeight - edge * 2;
        int x = getX();
        int y = getY();

        graphics.blit(HOUSEKEEPER_TEXTURE, x, y, edge, edge,
            u, v, edge, edge, textureWidth, textureHeight);
        graphics.blit(HOUSEKEEPER_TEXTURE, x + edge, y, innerWidth, edge,
            u + edge, v, sourceInnerWidth, edge, textureWidth, textureHeight);
        graphics.blit(HOUSEKEEPER_TEXTURE, x + boxWidth - edge, y, edge, edge,
            u + sourceWidth - edge, v, edge, edge, textureWidth, textureHeight);
        graphics.blit(HOUSEKEEPER_TEXTURE, x, y + edge, edge, innerHeight,
            u, v + edge, edge, sourceInnerHeight, textureWidth, textureHeight);
        graphics.blit(HOUSEKEEPER_TEXTURE, x + edge, y + edge, innerWidth, innerHeight,
            u + edge, v + edge, sourceInnerWidth, sourceInnerHeight, textureWidth, textureHeight);
        graphics.blit(HOUSEKEEPER_TEXTURE, x + boxWidth - edge, y + edge, edge, innerHeight,
            u + sourceWidth - edge, v + edge, edge, sourceInnerHeight, textureWidth, textureHeight);
        graphics.blit(HOUSEKEEPER_TEXTURE, x, y + boxHeight - edge, edge, edge,
            u, v + sourceHeight - edge, edge, edge, textureWidth, textureHeight);
        graphics.blit(HOUSEKEEPER_TEXTURE, x + edge, y + boxHeight - edge, innerWidth, edge,
            u + edge, v + sourceHeight - edge, sourceInnerWidth, edge, textureWidth, textureHeight);
        graphics.blit(HOUSEKEEPER_TEXTURE, x + boxWidth - edge, y + boxHeight - edge, edge, edge,
            u + sourceWidth - edge, v + sourceHeight - edge, edge, edge, textureWidth, textureHeight);
    }

    /**
     * Each color helper returns the housekeeper value when that skin is on and the canvas value
     * otherwise.
     */
    private int textColor() {
        return housekeeperSkin ? AfnHousekeeperScreen.PANEL_TEXT_COLOR : CANVAS_TEXT;
    }

    private int cursorColor() {
        return housekeeperSkin ? 0xFFF6EEDC : CANVAS_CURSOR;
    }

    private int placeholderColor() {
        return housekeeperSkin ? AfnHousekeeperScreen.PANEL_TEXT_DIM_COLOR : CANVAS_PLACEHOLDER;
    }

    private int selectionColor() {
        return housekeeperSkin ? HOUSEKEEPER_SELECTION : CANVAS_SELECTION;
    }

    @Override
    protected void renderContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        String value = textValue();
        // The placeholder shows only when the box is empty and unfocused. Focusing an empty box
        // shows the caret instead.
        if (value.isEmpty() && !isFocused()) {
            graphics.drawWordWrap(this.editorFont, this.placeholder, this.getX() + innerPadding(),
                this.getY() + innerPadding(), this.getWidth() - totalInnerPadding(), placeholderColor());
            return;
        }

        int cursor = textCursor();
        // The caret blinks in 300 ms phases. It is visible when the millisecond count divided by
        // 300 is even, so on for 0 to 299 and off for 300 to 599.
        boolean cursorVisible = isFocused() && Util.getMillis() / 300L % 2L == 0L;
        boolean caretDrawn = false;
        int lineY = this.getY() + innerPadding();

        for (LineSlice line : textLines()) {
            // Lines outside the content area are skipped but still advance lineY, which keeps
            // later lines in place.
            if (withinContentAreaTopBottom(lineY, lineY + 9)) {
                drawLineText(graphics, value, line, lineY);
                // A cursor at a wrap boundary matches both the end of one line and the start of
                // the next. caretDrawn keeps the caret on the first of them.
                if (cursorVisible && !caretDrawn && cursor >= line.begin() && cursor <= line.end()) {
                    int caretIndex = Math.min(cursor, line.end());
                    // The caret x is the measured width of the line's text before the cursor.
                    int cursorX = this.getX() + innerPadding()
                        + this.editorFont.width(value.substring(line.begin(), caretIndex));
                    graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + 10, cursorColor());
                    caretDrawn = true;
                }
            }
            lineY += 9;
        }

        if (hasSelection()) {
            LineSlice selected = selectionRange();
            int selectionStart = selected.begin();
            int selectionEnd = selected.end();
            int baseX = this.getX() + innerPadding();
            lineY = this.getY() + innerPadding();

            for (LineSlice line : textLines()) {
                // Lines that end before the selection only advance lineY. The first line that
                // starts after the selection ends the pass.
                if (selectionStart > line.end()) {
                    lineY += 9;
                    continue;
                }
                if (line.begin() > selectionEnd) {
                    break;
                }
                if (withinContentAreaTopBottom(lineY, lineY + 9)) {
                    int from = Math.max(selectionStart, line.begin());
                    int to = Math.min(selectionEnd, line.end());
                    int left = baseX + this.editorFont.width(value.substring(line.begin(), from));
                    int right = baseX + this.editorFont.width(value.substring(line.begin(), to));
                    // Empty spans, such as a selection that touches only a line's end, draw
                    // nothing.
                    if (to > from) {
                        graphics.fill(RenderType.guiTextHighlight(), left, lineY, right, lineY + 9, selectionColor());
                    }
                }
                lineY += 9;
            }
        }
    }

    /**
     * Condition coloring is checked first, then syntax spans, and otherwise the line is drawn in
     * one color. In syntax mode the gaps between spans are drawn in the plain color, and each
     * drawString returns the x at which the next piece starts.
     */
    private void drawLineText(GuiGraphics graphics, String value, LineSlice line, int lineY) {
        int baseX = this.getX() + innerPadding();
        if (conditionHighlight) {
            drawConditionLine(graphics, value, line, lineY, baseX);
            return;
        }
        if (!syntaxHighlight) {
            graphics.drawString(this.editorFont, value.substring(line.begin(), line.end()),
                baseX, lineY, textColor(), false);
            return;
        }
        int drawX = baseX;
        int cursor = line.begin();
        for (OutputSyntaxHighlighter.Span span :
                OutputSyntaxHighlighter.lineSpans(value, line.begin(), line.end())) {
            if (span.start() > cursor) {
                drawX = graphics.drawString(this.editorFont, value.substring(cursor, span.start()),
                    drawX, lineY, textColor(), false);
            }
            drawX = graphics.drawString(this.editorFont, value.substring(span.start(), span.end()),
                drawX, lineY, OutputSyntaxHighlighter.color(span.kind(), housekeeperSkin), false);
            cursor = span.end();
        }
        if (cursor < line.end()) {
            graphics.drawString(this.editorFont, value.substring(cursor, line.end()),
                drawX, lineY, textColor(), false);
        }
    }

    /**
     * Colors are indexed by absolute offset in the whole text, so the cache is keyed by the full
     * value and each line reads its own slice. Runs of equal color are drawn together: colors A A
     * B over a three-character line give two calls. Offsets past the color array use a fixed
     * fallback color, and once a run passes the array's end it extends to the line end.
     */
    private void drawConditionLine(GuiGraphics graphics, String value, LineSlice line,
                                   int lineY, int baseX) {
        if (!value.equals(conditionColorsKey)) {
            conditionColorsKey = value;
            conditionColors = ConditionSyntaxHighlighter.colorize(value);
        }
        int drawX = baseX;
        int cursor = line.begin();
        // Draw runs of characters that share the same color in one call.
        while (cursor < line.end()) {
            int color = cursor < conditionColors.length
                ? conditionColors[cursor]
                : -11914720;
            int end = cursor + 1;
            while (end < line.end() && (end >= conditionColors.length
                    || conditionColors[end] == color)) {
                end++;
            }
            drawX = graphics.drawString(this.editorFont, value.substring(cursor, end),
                drawX, lineY, color, false);
            cursor = end;
        }
    }

    /**
     * The reflective readers below return an empty or zero default on any runtime or access
     * failure, so a missing field renders as an empty editor.
     */
    private String textValue() {
        try {
            MultilineTextField field = (MultilineTextField) TEXT_FIELD.get(this);
            return field == null ? "" : field.value();
        } catch (IllegalAccessException | RuntimeException ignored) {
            return "";
        }
    }

    private int textCursor() {
        try {
            MultilineTextField field = (MultilineTextField) TEXT_FIELD.get(this);
            return field == null ? 0 : field.cursor();
        } catch (IllegalAccessException | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Lines are converted to LineSlice values and collected into a list. A failure part way
     * through returns no lines rather than a partial list.
     */
    private Iterable<LineSlice> textLines() {
        try {
            MultilineTextField field = (MultilineTextField) TEXT_FIELD.get(this);
            if (field == null) {
                return List.of();
            }
            ArrayList<LineSlice> lines = new ArrayList<>();
            for (Object view : field.iterateLines()) {
                lines.add(lineSlice(view));
            }
            return lines;
        } catch (IllegalAccessException | RuntimeException ignored) {
            return List.of();
        }
    }

    private boolean hasSelection() {
        try {
            MultilineTextField field = (MultilineTextField) TEXT_FIELD.get(this);
            return field != null && field.hasSelection();
        } catch (IllegalAccessException | RuntimeException ignored) {
            return false;
        }
    }

    private LineSlice selectionRange() {
        try {
            MultilineTextField field = (MultilineTextField) TEXT_FIELD.get(this);
            // Returns the selection as a begin/end slice. A missing field gives an empty range.
            return field == null ? new LineSlice(0, 0) : lineSlice(field.getSelected());
        } catch (IllegalAccessException | RuntimeException ignored) {
            return new LineSlice(0, 0);
        }
    }

    // Reads begin/end indices of a line view, trying accessor methods first, then fields.
    private static LineSlice lineSlice(Object view) {
        // A null view gives the empty slice 0..0, as does a view that exposes neither accessors
        // nor fields with these names.
        if (view == null) {
            return new LineSlice(0, 0);
        }
        try {
            Method begin = view.getClass().getDeclaredMethod("beginIndex");
            Method end = view.getClass().getDeclaredMethod("endIndex");
            begin.setAccessible(true);
            end.setAccessible(true);
            return new LineSlice(((Number) begin.invoke(view)).intValue(),
                ((Number) end.invoke(view)).intValue());
        } catch (ReflectiveOperationException | RuntimeException ignoredMethods) {
            try {
                Field begin = view.getClass().getDeclaredField("beginIndex");
                Field end = view.getClass().getDeclaredField("endIndex");
                begin.setAccessible(true);
                end.setAccessible(true);
                return new LineSlice(((Number) begin.get(view)).intValue(),
                    ((Number) end.get(view)).intValue());
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return new LineSlice(0, 0);
            }
        }
    }

    /**
     * Character offsets into the full text, used with substring, so end is exclusive.
     */
    private record LineSlice(int begin, int end) {
    }

    /**
     * Clicks outside the viewport or the widget are refused without taking focus. Inside, focus is
     * set first, then the click is forwarded in world coordinates with translatedPointer on, so
     * the superclass's own hover check accepts the translated point. The finally block clears the
     * flag even if the call throws.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!insideViewport(mouseX, mouseY) || !insideWidget(mouseX, mouseY)) {
            return false;
        }

        setFocused(true);
        this.translatedPointer = true;
        try {
            return super.mouseClicked(worldMouseX(mouseX), worldMouseY(mouseY), button);
        } finally {
            this.translatedPointer = false;
        }
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        boolean inside = insideViewport(mouseX, mouseY) && insideWidget(mouseX, mouseY);
        if (!this.isFocused() && !inside) {
            return false;
        }

        this.translatedPointer = true;
        try {
            double worldX = worldMouseX(mouseX);
            double worldY = worldMouseY(mouseY);
            if (super.mouseDragged(worldX, worldY, button, dragX / renderScale, dragY / renderScale)) {
                return true;
            }

            if (button != 0 || !this.isFocused()) {
                return false;
            }

            // If the superclass declines a left-button drag, the selection is extended here. The
            // cursor is moved in selecting mode to the point in content coordinates, which add the
            // scroll amount back in.
            try {
                MultilineTextField field = (MultilineTextField) TEXT_FIELD.get(this);
                if (field == null) {
                    return false;
                }
                field.setSelecting(true);
                field.seekCursorToPoint(worldX - this.getX() - innerPadding(),
                    worldY - this.getY() - innerPadding() + scrollAmount());
                field.setSelecting(false);
                return true;
            } catch (IllegalAccessException | RuntimeException ignored) {
                return false;
            }
        } finally {
            this.translatedPointer = false;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double xScroll, double yScroll) {
        if (!insideViewport(mouseX, mouseY) || !insideWidget(mouseX, mouseY)) {
            return false;
        }

        double before = scrollAmount();
        this.translatedPointer = true;
        try {
            // The superclass's return value is ignored; the comparison below decides the result.
            super.mouseScrolled(worldMouseX(mouseX), worldMouseY(mouseY), xScroll, yScroll);
        } finally {
            this.translatedPointer = false;
        }

        // Only report the scroll as handled when the text actually moved.
        return Double.compare(before, scrollAmount()) != 0;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        if (this.translatedPointer) {
            return super.isMouseOver(mouseX, mouseY);
        }
        return insideViewport(mouseX, mouseY) && insideWidget(mouseX, mouseY);
    }

    void setRenderScale(double scale) {
        // Clamps the scale to the range 0.1 to 4, and NaN or infinite values reset to 1. For
        // example, 5 becomes 4 and 0 becomes 0.1, so the divisions in the coordinate conversions
        // never divide by zero.
        this.renderScale = Double.isFinite(scale) ? Math.max(0.1D, Math.min(4.0D, scale)) : 1.0D;
    }

    /**
     * Origin and pan are added together in every conversion, so only their sum affects hit tests
     * and clipping.
     */
    void setCanvasTransform(double canvasX, double canvasY, double panX, double panY) {
        this.canvasX = canvasX;
        this.canvasY = canvasY;
        this.canvasPanX = panX;
        this.canvasPanY = panY;
    }

    void setManualRenderOnly(boolean manualRenderOnly) {
        this.manualRenderOnly = manualRenderOnly;
    }

    int outerLayoutWidth() {
        return this.outerLayoutWidth;
    }

    /**
     * Width the current text field was built for, at least 1.
     */
    int textContentWidth() {
        return Math.max(1, this.syncedContentWidth);
    }

    /**
     * Renders once even while normal rendering is off, then restores the previous flag, including
     * when rendering fails.
     */
    void renderManually(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean previous = this.manualRenderOnly;
        this.manualRenderOnly = false;
        try {
            this.render(graphics, mouseX, mouseY, partialTick);
        } finally {
            this.manualRenderOnly = previous;
        }
    }

    private boolean insideWidget(double mouseX, double mouseY) {
        double worldX = worldMouseX(mouseX);
        double worldY = worldMouseY(mouseY);
        return worldX >= this.getX()
            && worldX < this.getX() + this.getWidth()
            && worldY >= this.getY()
            && worldY < this.getY() + this.getHeight();
    }

    /**
     * Screen-space test, inclusive on the left and top edges and exclusive on the right and
     * bottom.
     */
    private boolean insideViewport(double mouseX, double mouseY) {
        return mouseX >= clipLeft
            && mouseX < clipRight
            && mouseY >= clipTop
            && mouseY < clipBottom;
    }

    /**
     * Screen to world: a mouse x of 150 with canvas 100, pan 10 and scale 2 gives world 20.
     * screenX below is the inverse, rounded, and maps 20 back to 150.
     */
    private double worldMouseX(double mouseX) {
        return (mouseX - canvasX - canvasPanX) / renderScale;
    }

    private double worldMouseY(double mouseY) {
        return (mouseY - canvasY - canvasPanY) / renderScale;
    }

    private int screenX(double worldX) {
        return (int) Math.round(canvasX + canvasPanX + worldX * renderScale);
    }

    private int screenY(double worldY) {
        return (int) Math.round(canvasY + canvasPanY + worldY * renderScale);
    }
}
